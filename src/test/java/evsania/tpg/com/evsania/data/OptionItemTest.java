/*
 * Checks that OptionItem's toggle saves its state under its key in a private preferences file,
 * only when it has a key, and passes itself to the listener on every call.
 */
package evsania.tpg.com.evsania.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionItemTest {
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
    /**
     * The listener is told::add, so notified items collect here in call order.
     */
    private final List<OptionItem> told = new ArrayList<>();

    @Test
    public void toggleFlipsSavesAndTellsListener() {
        OptionItem item = new OptionItem(prefs, "sound", 1, 2, "On", "Off", told::add);
        // The seven-argument constructor starts the item on.
        assertTrue(item.getState());

        assertFalse(item.toggle());
        assertFalse(prefs.getBoolean("sound", true));
        assertSame(item, told.get(0));
        assertTrue(item.toggle());
        assertTrue(prefs.getBoolean("sound", false));
    }

    @Test
    public void withoutPreferenceToggleKeepsStateAndStillTellsListener() {
        // No key, and the trailing false starts the item off.
        OptionItem item = new OptionItem(prefs, null, 1, 2, "On", "Off", told::add, false);

        // toggle returns the state after the call; false means it stayed off instead of flipping.
        assertFalse(item.toggle());
        assertSame(item, told.get(0));
        // The file is still empty, so nothing was written under any key.
        assertTrue(prefs.getAll().isEmpty());
    }
}
