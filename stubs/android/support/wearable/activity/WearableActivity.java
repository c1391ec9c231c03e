package android.support.wearable.activity;

import android.app.Activity;

/**
 * Stand-in for the wearable support library's activity, which no registry here serves. On a phone
 * it is a plain Activity.
 */
public class WearableActivity extends Activity {
}
