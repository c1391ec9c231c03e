/*
 * Checks that a Truth outcome's colours stay half-opaque with no blue and only red or green set.
 * Forty colours are sampled, and the main looper is moved 200 ms before each one.
 */
package evsania.tpg.com.evsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Instrumented so that the 180 ms hold between colours follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "evsania.tpg.com.evsania")
public class DetectionOutcomeTest {

    @Test
    public void nextColorsStayHalfOpaqueRedOrGreen() {
        DetectionOutcome outcome =
            DetectionOutcome.decideOutcome(DetectionOutcome.DetectionOutcomeEnum.Truth);
        // A draw outside about -0.33..1.37, which is common, overflows a channel.
        for (int i = 0; i < 40; i++) {
            // 200 ms is past the 180 ms hold, so each call can give a new colour instead of the
            // held one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            int color = outcome.getNextColor();
            assertEquals(128, Color.alpha(color));
            assertEquals(0, Color.blue(color));
            // The hex colour is the failure message, showing which draw mixed red and green.
            assertTrue(Integer.toHexString(color), Color.red(color) == 0 || Color.green(color) == 0);
        }
    }
}
