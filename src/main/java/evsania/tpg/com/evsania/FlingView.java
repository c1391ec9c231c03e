/*
 * Turns vertical swipes on this view into up or down callbacks. Every touch event is first fed to
 * a GestureDetector, whose fling handler compares the start and end Y and calls the registered
 * listener. Each constructor runs init, so the detector exists before any event arrives.
 * Horizontal movement and fling speed play no part in the decision.
 */
package evsania.tpg.com.evsania;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class FlingView extends View {
    public interface OnFlingDetectedListener{
        void onUpFling();
        void onDownFling();
    }
    private GestureDetector mGestureDetector = null;
    private OnFlingDetectedListener flingDetectedListener = null;
    public FlingView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context){
        setLongClickable(true);

        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        super.onDown(e);
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent me1, MotionEvent me2, float xVelocity, float yVelocity) {
                        // Screen Y grows downward, so a start of 300 and an end of 250 gives 50 >
                        // 40 and counts as an upward fling; a distance of exactly 40 or less fires
                        // nothing.
                        if ((me1.getY() - me2.getY()) > 40) {
                            if (flingDetectedListener != null)
                                flingDetectedListener.onUpFling();
                        } else if ((me2.getY() - me1.getY()) > 40) {
                            if (flingDetectedListener != null)
                                flingDetectedListener.onDownFling();
                        }
                        return super.onFling(me1, me2, xVelocity, yVelocity);
                    }
                });
    }

    public FlingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public FlingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the detector reports the event as handled, the normal View dispatch is skipped.
        return mGestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    /**
     * Passing null clears the listener, after which flings are ignored.
     */
    public void setFlingDetectedListener(OnFlingDetectedListener listener){
        flingDetectedListener = listener;
    }
}
