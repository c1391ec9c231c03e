/*
 * Draws camera-detected faces as boxes over the preview. Callers push faces through setFaces,
 * which forces a redraw, and set orientation, mirroring, the active flag and an outcome before or
 * between frames. onDraw maps each face rectangle through a matrix built from the display
 * orientation and view size, enlarges it by a margin clamped to the view, and labels it with the
 * face score.
 */
package evsania.tpg.com.evsania.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;

import evsania.tpg.com.evsania.utils.DetectionOutcome;
import evsania.tpg.com.evsania.utils.Util;

public class FaceOverlayView extends View {

    /**
     * Fraction of the mapped box's width and height added on each side before drawing.
     */
    private static final float SNAPSHOT_MARGIN = 0.1f;

    private Paint mPaint;
    private Paint mTextPaint;
    private int mDisplayOrientation;
    private int mOrientation;
    /**
     * Null or empty makes onDraw return without drawing anything.
     */
    private Camera.Face[] mFaces;
    private Camera.Size previewSize = null;
    private boolean active = false;
    private boolean frontFacing = false;
    private double lastState = 0;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public FaceOverlayView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(128);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setTextSize(32);
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setStyle(Paint.Style.FILL);

    }

    public void setFaces(Camera.Face[] faces) {
        mFaces = faces;
        invalidate();
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void setFrontFacing(boolean front) {
        this.frontFacing = front;
    }

    /**
     * Does not invalidate, so a new orientation shows only on the next redraw.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
        invalidate();
    }

    public DetectionOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(DetectionOutcome outcome) {
        this.outcome = outcome;
    }

    private DetectionOutcome outcome;

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (mFaces == null || mFaces.length <= 0)
            return;

        // Rebuilt on every draw so it always reflects the current display orientation and view
        // size.
        Matrix matrix = new Matrix();

        // Need mirror for front camera.
        int w = getWidth();
        int h = getHeight();
        Util.prepareMatrix(matrix, false, mDisplayOrientation, w, h);
        // preScale applies the horizontal mirror to face coordinates before the transform set up
        // by prepareMatrix.
        if (frontFacing)
            matrix.preScale(-1, 1);
        canvas.save();
        // The matrix rotates by mOrientation while the canvas rotates the opposite way; the
        // restore below undoes the canvas rotation.
        matrix.postRotate(mOrientation);
        canvas.rotate(-mOrientation);
        RectF rect = new RectF();
        Rect dr = new Rect();
        for (Camera.Face face : mFaces) {
            rect.set(face.rect);
            matrix.mapRect(rect);
            // A lone face while active is filled with the outcome's next color; if outcome is null
            // the paint keeps whatever settings the previous frame left.
            if (mFaces.length <= 1 && active) {

                if (outcome != null) {
                    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    mPaint.setStrokeWidth(0);
                    mPaint.setColor(outcome.getNextColor());
                }

            } else {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(5);
                mPaint.setColor(Color.BLUE);
            }
            // Needed because setColor replaces alpha, so the box stays half transparent.
            mPaint.setAlpha(128);

            rect.roundOut(dr);
            // For a 200 by 100 box, deltaX is 20 and deltaY is 10; a left edge at 10 becomes
            // max(10 - 20, 0) = 0.
            int deltaX = (int) (dr.width() * SNAPSHOT_MARGIN);
            int deltaY = (int) (dr.height() * SNAPSHOT_MARGIN);

            dr.set(Math.max(dr.left - deltaX, 0),
                    Math.max(dr.top - deltaY, 0),
                    Math.min(dr.right + deltaX, w),
                    Math.min(dr.bottom + deltaY, h));

            canvas.drawRect(dr, mPaint);
            // Placed at the mapped rectangle's top-right corner, not at the enlarged box.
            canvas.drawText("Score " + face.score, rect.right, rect.top, mTextPaint);
        }
        canvas.restore();
    }

    public void setPreviewSize(Camera.Size previewSize) {
        this.previewSize = previewSize;
    }
}
