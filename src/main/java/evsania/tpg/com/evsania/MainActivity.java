/*
 * Wear OS start screen that shows a two-part title and sends each of three image buttons to its
 * own screen: microphone test, finger test or settings. All wiring happens once in onCreate, where
 * the layout is inflated first so the later view lookups can find their views.
 */
package evsania.tpg.com.evsania;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import evsania.tpg.com.evsania.utils.Helpers;

public class MainActivity extends WearableActivity {

    private TextView mainTitle = null;
    private ImageButton buttonMicTest = null;
    private ImageButton buttonFingerTest = null;
    private ImageButton buttonSettingsTest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call below, since those lookups search this inflated
        // layout.
        setContentView(R.layout.activity_main);

        mainTitle = findViewById(R.id.mainTitle1);
        // Hands both title view ids and the font name from string resources to the helper in one
        // call.
        Helpers.setFont(this, new int[]{R.id.mainTitle1, R.id.mainTitle2}, getString(R.string.app_font));

        buttonMicTest = findViewById(R.id.button_mic_test);
        buttonFingerTest = findViewById(R.id.button_finger_test);
        buttonSettingsTest = findViewById(R.id.button_settings);

        // Explicit intent naming the target class; this screen is not finished, so Back returns
        // here.
        buttonMicTest.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent micTestIntent = new Intent(MainActivity.this, MicTestActivity.class);
                startActivity(micTestIntent);
            }
        });
        buttonFingerTest.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent fingerTestIntent = new Intent(MainActivity.this, FingerTestActivity.class);
                startActivity(fingerTestIntent);
            }
        });
        buttonSettingsTest.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent settingsTestIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsTestIntent);
            }
        });
    }
}
