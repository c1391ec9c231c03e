/*
 * Robolectric tests of FingerTestActivity's touch-and-hold scan, driven by touches on
 * left_overlay. The main-looper clock moves in 50 ms steps through advance, and the paused
 * Choreographer emits one frame per step. Each test builds a fresh activity through start, holds
 * or lifts a finger, and checks beams, LEDs, the result view and the panel. The outcome test
 * writes preferences before start so the activity reads them.
 */
package evsania.tpg.com.evsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerTestActivityTest {
    private static final long FRAME = 50;
    /** The 3 s scan starts on the first frame after the touch. */
    private static final long SCAN = 3000 + 2 * FRAME;
    private FingerTestActivity activity;

    @Before
    public void setUp() {
        // Gives every media source a 1000 ms duration, so any MediaPlayer the activity creates can
        // be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Animations run frame by frame as the clock moves, so that a scan takes its 3 s.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME));
    }

    @Test
    public void holdingThreeSecondsShowsResult() {
        start();
        touchPad(MotionEvent.ACTION_DOWN);
        advance(500);
        touchPad(MotionEvent.ACTION_MOVE); // the finger shifts a little
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_finger_beam).getVisibility());
        advance(SCAN - 500);
        // The full scan time has passed but the finger is still down, so there is no result yet;
        // it appears only after the lift.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_bck).getVisibility());

        touchPad(MotionEvent.ACTION_UP);
        // Two frames after lifting.
        advance(100);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_bck).getVisibility());
    }

    @Test
    public void liftingEarlyShowsNoResultAndGreysLeds() throws Exception {
        start();
        touchPad(MotionEvent.ACTION_DOWN);
        // The LEDs light on a timer of their own while the scan runs. Half a frame per step keeps
        // the clock well inside the scan while that timer runs in real time.
        MainLooper.await(() -> imageOf(R.id.led_0) != R.drawable.led_inactive_grey,
            Duration.ofMillis(FRAME / 2));
        assertNotEquals(R.drawable.led_inactive_grey, imageOf(R.id.led_0));

        // The LEDs are checked straight after the lift with no clock advance, so the greying must
        // take effect together with the lift.
        touchPad(MotionEvent.ACTION_UP);

        for (int id : new int[] {R.id.led_0, R.id.led_1, R.id.led_2, R.id.led_7}) {
            assertEquals(R.drawable.led_inactive_grey, imageOf(id));
        }
        // Well past the scan length, an early lift still leaves the result hidden.
        advance(4000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_bck).getVisibility());
    }

    @Test
    public void leavingMidScanStopsItsTimers() throws Exception {
        ActivityController<FingerTestActivity> controller = start();
        touchPad(MotionEvent.ACTION_DOWN);
        advance(500);
        // The activity is torn down half a second into a scan.
        controller.pause().stop().destroy();
        Thread.sleep(100); // a tick under way ends
        advance(FRAME);
        // Each LED is set grey by hand after teardown; any timer still running would change one of
        // them during the sleep below.
        int[] leds = {R.id.led_0, R.id.led_1, R.id.led_2, R.id.led_3, R.id.led_4, R.id.led_5,
            R.id.led_6, R.id.led_7};
        for (int id : leds) {
            ((ImageView) activity.findViewById(id)).setImageResource(R.drawable.led_inactive_grey);
        }

        Thread.sleep(500); // two and a half LED ticks
        advance(FRAME);
        for (int id : leds) {
            assertEquals(R.drawable.led_inactive_grey, imageOf(id));
        }
    }

    @Test
    public void fixedOutcomesShowInOrderAndWrapAfterTheFourthThenExit() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Fixed mode with outcomes 0, 1, 0, 1; as expected shows, 0 yields the lie image and 1 the
        // truth image. apply updates the in-memory values at once.
        prefs.edit().putBoolean("prefMode", true).putInt("pref_outcome_0", 0)
            .putInt("pref_outcome_1", 1).putInt("pref_outcome_2", 0).putInt("pref_outcome_3", 1)
            .apply();
        start();
        int[] expected = {R.drawable.res_lie, R.drawable.res_truth, R.drawable.res_lie,
            R.drawable.res_truth, R.drawable.res_lie};

        // Five rounds over four stored outcomes: the fifth reuses outcome 0, and the stored index
        // wraps as (i + 1) % 4, back to 0 after the fourth.
        for (int i = 0; i < expected.length; i++) {
            if (i > 0) {
                // Each round after the first starts from the panel that the previous round's back
                // press opened.
                activity.findViewById(R.id.panel_new_test).performClick();
            }
            touchPad(MotionEvent.ACTION_DOWN);
            advance(SCAN);
            touchPad(MotionEvent.ACTION_UP);
            // Six seconds after the lift is enough for the result image to appear.
            advance(6000);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.result_image).getVisibility());
            assertEquals("test " + i, expected[i], imageOf(R.id.result_image));
            assertEquals((i + 1) % 4, prefs.getInt("pref_outcome_index", -1));
            // Back over a result opens the panel with New test and Exit.
            activity.onBackPressed();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_panel_big).getVisibility());
        }
        // With no interstitial to show, Exit closes the screen at once.
        activity.findViewById(R.id.panel_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    private ActivityController<FingerTestActivity> start() {
        ActivityController<FingerTestActivity> controller =
            Robolectric.buildActivity(FingerTestActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private void touchPad(int action) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.left_overlay)
            .dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Moves the clock one frame at a time. */
    private static void advance(long millis) {
        for (long t = 0; t < millis; t += FRAME) {
            // Each step runs the main looper for one frame, so 100 ms takes two steps and 130 ms
            // takes three.
            ShadowLooper.idleMainLooper(FRAME, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private int imageOf(int id) {
        // The resource id the current drawable was created from, compared against drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
