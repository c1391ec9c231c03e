/*
 * Sends FlingView three synthetic swipes, each a down, a midpoint move and an up, and records the
 * listener calls in flings to check their order.
 */
package evsania.tpg.com.evsania;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlingViewTest {
    private final StringBuilder flings = new StringBuilder();

    @Test
    public void verticalFlingsReachListenerAndShortMovesDoNot() {
        FlingView view = new FlingView(RuntimeEnvironment.getApplication());
        view.setFlingDetectedListener(new FlingView.OnFlingDetectedListener() {
            @Override
            public void onUpFling() {
                flings.append("up ");
            }

            @Override
            public void onDownFling() {
                flings.append("down ");
            }
        });

        // A 150 px rise fires onUpFling, and the 150 px drop below fires onDownFling.
        swipe(view, 300, 150);
        swipe(view, 150, 300);
        // A 30 px rise is too short and adds nothing.
        swipe(view, 300, 270);

        assertEquals("up down ", flings.toString());
    }

    private static void swipe(FlingView view, float fromY, float toY) {
        // x stays at 100 and the events are 10 ms apart, so only the vertical distance differs
        // between swipes.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
