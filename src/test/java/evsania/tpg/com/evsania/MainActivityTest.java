/*
 * Checks under Robolectric that each main-screen menu button starts its own activity, clicking all
 * three in turn on one built activity.
 */
package evsania.tpg.com.evsania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eachMenuButtonStartsItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarts(activity, R.id.button_mic_test, MicTestActivity.class);
        assertStarts(activity, R.id.button_finger_test, FingerTestActivity.class);
        assertStarts(activity, R.id.button_settings, SettingsActivity.class);
    }

    private static void assertStarts(MainActivity activity, int buttonId, Class<?> screen) {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each click is
        // matched with its own start. A click that starts nothing yields null here and fails the
        // test.
        assertEquals(screen.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
