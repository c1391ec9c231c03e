/*
 * Drives HeartTestActivity with synthetic preview frames pushed through its camera's shadow and
 * checks what it shows. start grants the camera permission, builds the activity and waits for its
 * static camera field. feed then alternates one frame with a 40 ms main-looper advance, and fed
 * carries the fake time across calls within a test. One test walks the status through calibrating,
 * collecting and remove-finger, reads a beat rate near 75 bpm and expects the result after
 * lifting. The other checks that pausing freezes the plotted series and that resuming restarts
 * them.
 */
package evsania.tpg.com.evsania;

import static evsania.tpg.com.evsania.MainLooper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.SimpleXYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's package is instrumented so that its System.currentTimeMillis() reads Robolectric's
 * clock: a frame comes every 40 ms of that clock, while the sampling timer runs in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "evsania.tpg.com.evsania")
public class HeartTestActivityTest {
    private Camera camera;
    /**
     * Each feed call continues from here, so within a test every until value must be larger than
     * the last.
     */
    private long fed; // fake ms since the first frame

    private void awaitStatus(TextView status, int resId) throws InterruptedException {
        String text = status.getContext().getString(resId);
        await(() -> text.contentEquals(status.getText()), Duration.ZERO);
    }

    // Frames every 40 ms until 'until': a fingertip (red level rising and falling once per
    // 800 ms, green and blue near 0) or open light (grey 214).
    private void feed(long until, boolean finger) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int pixels = size.width * size.height;
        // One frame in YUV 4:2:0 layout: a luma byte per pixel, then interleaved chroma bytes
        // adding half as many again.
        byte[] frame = new byte[pixels * 3 / 2];
        for (; fed < until; fed += 40) {
            // Under a fingertip the red chroma swings between 168 and 208 around 188 with an 800
            // ms period: 208 at 200 ms, 168 at 600 ms. Open light keeps it neutral at 128.
            int v = finger ? 188 + (int) Math.round(20 * Math.sin(fed * Math.PI / 400)) : 128;
            // Luma is dark under a finger and bright in open light.
            Arrays.fill(frame, 0, pixels, (byte) (finger ? 40 : 200)); // Y
            for (int i = pixels; i < frame.length; i += 2) {
                frame[i] = (byte) v;
                frame[i + 1] = (byte) 128; // U
            }
            shadowOf(camera).invokePreviewCallback(frame);
            // Advancing 40 ms per frame keeps the activity's clock in step with fed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    private ActivityController<HeartTestActivity> start() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ReflectionHelpers.setStaticField(HeartTestActivity.class, "camera", null); // from a test before
        ActivityController<HeartTestActivity> controller =
                Robolectric.buildActivity(HeartTestActivity.class).setup();
        // Polls until this activity has opened a camera, since the field was cleared above.
        await(() -> (camera = ReflectionHelpers.getStaticField(HeartTestActivity.class, "camera"))
                != null, Duration.ZERO);
        return controller;
    }

    @Test
    public void fingertipIsMeasuredAndLiftingItShowsResult() throws Exception {
        HeartTestActivity activity = start().get();
        TextView status = activity.findViewById(R.id.status_text);
        TextView beatRate = activity.findViewById(R.id.beatRateText);

        // 400 ms of open light leaves the prompt to cover the camera.
        feed(400, false);
        assertEquals(activity.getString(R.string.cover_camera), status.getText().toString());
        feed(1000, true);
        awaitStatus(status, R.string.callibrating);
        feed(4000, true);
        awaitStatus(status, R.string.collecting);
        feed(7000, true);
        awaitStatus(status, R.string.remove_finger);

        String noRate = beatRate.getText().toString();
        // Feeds one frame at a time until the beat rate text first changes, giving up at 12 s of
        // fake time.
        while (noRate.equals(beatRate.getText().toString()) && fed < 12000) {
            feed(fed + 40, true);
        }
        int bpm = Integer.parseInt(beatRate.getText().toString());
        assertTrue("bpm " + bpm, bpm >= 65 && bpm <= 85); // 0.8 s a beat is 75

        // 800 ms of open light stands for lifting the finger.
        feed(fed + 800, false);
        View resultBck = activity.findViewById(R.id.result_bck);
        await(() -> resultBck.getVisibility() == View.VISIBLE, Duration.ofMillis(100));
    }

    @Test
    public void leavingWithFingerOnCameraStopsSampling() throws Exception {
        ActivityController<HeartTestActivity> controller = start();
        feed(1000, true);
        awaitStatus(controller.get().findViewById(R.id.status_text), R.string.callibrating);

        // After pause, the newest point of each series must stay put through 400 ms of real time.
        controller.pause();
        Thread.sleep(200); // a tick under way ends
        Number[] last = lastPoints(controller.get());
        Thread.sleep(400); // five sampling periods
        assertArrayEquals(last, lastPoints(controller.get()));

        controller.resume(); // the plot is refilled, then sampling goes on
        await(() -> !Arrays.equals(last, lastPoints(controller.get())), Duration.ofMillis(10));
        Number[] refilled = lastPoints(controller.get());
        // A second change after the refill shows that sampling itself has resumed.
        await(() -> !Arrays.equals(refilled, lastPoints(controller.get())), Duration.ofMillis(10));
    }

    /** The newest point of the truth, lie and neutral series: one is a value, two are null. */
    private static Number[] lastPoints(HeartTestActivity activity) {
        Number[] last = new Number[3];
        String[] names = {"heartDataSeries", "heartDataSeriesLie", "heartDataSeriesNeutral"};
        for (int i = 0; i < 3; i++) {
            SimpleXYSeries series = ReflectionHelpers.getField(activity, names[i]);
            last[i] = series.getY(series.size() - 1);
        }
        return last;
    }
}
