package evsania.tpg.com.evsania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for work that the app's own threads post to the main looper. */
final class MainLooper {
    private MainLooper() {
    }

    /** Idles the main looper, moving the clock by step, until done; gives up after 10+ s real. */
    static void await(BooleanSupplier done, Duration step) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
