/*
 * Checks the settings screen against the default shared preferences it writes. The mode switch
 * enables four outcome switches and saves the mode, and each outcome switch writes 1 or 0 to a
 * numbered slot.
 */
package evsania.tpg.com.evsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The same preferences the screen reads and writes, so values set here reach it and its writes
     * show here.
     */
    private final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final int[] outcomeSwitches = {R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5};

    @Test
    public void modeSwitchEnablesOutcomesAndSavesMode() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no mode saved, every outcome switch starts disabled.
        for (int id : outcomeSwitches) {
            assertFalse(activity.findViewById(id).isEnabled());
        }

        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);

        for (int id : outcomeSwitches) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // setChecked alone saved the mode, so the switch's listener writes it with no further
        // step.
        assertTrue(prefs.getBoolean(SettingsActivity.PREF_MODE, false));
    }

    @Test
    public void outcomeSwitchSavesItsSlotInTheOrderOfTheNextTests() {
        // With the next test at slot 2, the first switch shows slot 2 and the last one slot 1.
        prefs.edit().putInt(SettingsActivity.PREF_KEY_OUTCOME_INDEX, 2)
            .putInt("pref_outcome_1", 0).putInt("pref_outcome_2", 1).apply();
        // Values are saved before the screen is built, so it reads them when it sets its switches.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch first = activity.findViewById(R.id.switch2);
        Switch last = activity.findViewById(R.id.switch5);
        // Slot 2 holds 1 and slot 1 holds 0, so 1 reads as checked and 0 as unchecked.
        assertTrue(first.isChecked());
        assertFalse(last.isChecked());

        first.setChecked(false);
        last.setChecked(true);

        // Each switch rewrites only its own slot: the first puts 0 in slot 2, the last 1 in slot
        // 1.
        assertEquals(0, prefs.getInt("pref_outcome_2", -1));
        assertEquals(1, prefs.getInt("pref_outcome_1", -1));
    }
}
