/*
 * Shows and stores the app's settings: a mode switch and four outcome switches, each outcome kept
 * as 0 or 1 in the default shared preferences under "pref_outcome_" plus a slot 0..3. onCreate
 * restores each slot and writes it straight back, so a first-run random default sticks. It shows
 * each slot on a switch rotated by the stored outcome index. Each toggle is saved at once by the
 * shared listener, and all four are saved again in onPause. The mode switch enables or disables
 * the outcome switches and stores its state under prefMode, while the ad banner follows the
 * activity lifecycle.
 */
package evsania.tpg.com.evsania;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import evsania.tpg.com.evsania.utils.DetectionOutcome;
import evsania.tpg.com.evsania.utils.Helpers;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Number of outcome slots; every key index is taken modulo this, so keys run from
     * pref_outcome_0 to pref_outcome_3.
     */
    public static final int PREF_KEY_COUNT = 4;
    public static final String PREF_MODE = "prefMode";
    public static final String PREF_KEY_OUTCOME = "pref_outcome_";
    public static final String PREF_KEY_OUTCOME_INDEX = "pref_outcome_index";

    private static final int MAX_TEXT_LENGTH = 10;
    private AdView adBanner;
    /**
     * Outcome switch views in display order; the rotation in onCreate picks which of them shows a
     * given slot.
     */
    private int[] switchesResources = {R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5};
    private List<Switch> switchesList = null;
    private SharedPreferences prefs = null;

    @Override
    protected void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (adBanner != null) {
            adBanner.resume();
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        adBanner = Helpers.InitAds(this, R.id.ad_banner_view);
        Helpers.setFont(this, new int[]{R.id.settingsTitle, R.id.switch1Label, R.id.switch2Label,
            R.id.switch3Label, R.id.switch4Label, R.id.switch5Label, R.id.answersListLabel,
            R.id.answersModeLabel}, getString(R.string.app_font));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        switchesList = new ArrayList<>();
        Random random = new Random();
        // Held to 0..3 so it can rotate the slots; a stored 6 gives 2.
        int savedOutcomeIndex = prefs.getInt(PREF_KEY_OUTCOME_INDEX, 0) % PREF_KEY_COUNT;

        for (int i = 0; i < switchesResources.length; i++) {

            DetectionOutcome nextDecision =
                DetectionOutcome.decideOutcome(DetectionOutcome.DetectionOutcomeEnum.Random);

            // Maps slot i to a view position shifted by the saved index: with savedOutcomeIndex 1,
            // slot 0 goes to position 3 (switch5) and slot 1 to position 0 (switch2).
            int prefKeyIndex = (i + PREF_KEY_COUNT - savedOutcomeIndex) % PREF_KEY_COUNT;
            // The random decision is only the default, used when the slot has never been saved.
            int nextDecisionPreviousInt = prefs.getInt(PREF_KEY_OUTCOME +String.valueOf(i),
                nextDecision.toInt());

            final Switch switchView = findViewById(switchesResources[prefKeyIndex]);
            switchView.setSwitchTypeface(Typeface.createFromAsset(getAssets(), getString(R.string
                .app_font)));
            // 0 = lie, 1 = truth, anything else is picked at random
            if (nextDecisionPreviousInt == 0) {
                switchView.setChecked(false);
            } else if (nextDecisionPreviousInt == 1) {
                switchView.setChecked(true);
            } else {
                switchView.setChecked(random.nextBoolean());
            }

            // The tag carries the slot number, not the view position, so the listener and onPause
            // write back to the same key this loop read.
            switchView.setTag(i);
            switchView.setOnCheckedChangeListener(switchCheckListener);
            switchesList.add(switchView);

            // Writes the shown state back at once, so a randomly chosen default stays the same
            // when the screen is opened again.
            prefs.edit().putInt(PREF_KEY_OUTCOME +String.valueOf(i), switchView.isChecked()? 1 :
                0).apply();

            switchView.setTextOn(fitText(switchView.getTextOn().toString()));
            switchView.setTextOff(fitText(switchView.getTextOff().toString()));
        }

        Switch mode1Switch = findViewById(R.id.switch1);
        mode1Switch.setSwitchTypeface(Typeface.createFromAsset(getAssets(), getString(R.string
            .app_font)));
        // Attached before the saved mode is restored, so restoring a state that differs from the
        // layout's runs it and sets the outcome switches' enabled state.
        mode1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                for (int i = 0; i < switchesResources.length; i++) {
                    findViewById(switchesResources[i]).setEnabled(b);
                }

                prefs.edit().putBoolean(PREF_MODE, b).apply();
            }
        });

        mode1Switch.setChecked(prefs.getBoolean(PREF_MODE, false));

        mode1Switch.setTextOn(fitText(mode1Switch.getTextOn().toString()));
        mode1Switch.setTextOff(fitText(mode1Switch.getTextOff().toString()));
    }

    @Override
    protected void onPause() {
        if (adBanner != null) {
            adBanner.pause();
        }

        // Saves every switch again under its tag slot as the activity leaves the foreground.
        for (Switch s : switchesList) {
            int saveKey = (Integer)s.getTag();
            boolean isChecked = s.isChecked();

            int prefKeyIndex = saveKey % PREF_KEY_COUNT;
            prefs.edit().putInt(PREF_KEY_OUTCOME +String.valueOf(prefKeyIndex),
                isChecked? 1 : 0).apply();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        InterstitialAd ad = Helpers.getInterstitialAd(this);
        if (ad != null) {
            // When the interstitial is shown, finishing is left to this callback, and the early
            // return keeps the activity open behind the ad.
            boolean adShow = Helpers.maybeShowInterstitial(this, ad, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

            if (adShow) {
                return;
            }
        }

        super.onBackPressed();
    }

    private String fitText(String text) {
        return text;
    }

    private CompoundButton.OnCheckedChangeListener switchCheckListener =
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The tag is the slot number set in onCreate; the modulo keeps the key within the
                // four slots.
                int saveKey = (Integer)button.getTag();
                saveKey = saveKey % PREF_KEY_COUNT;
                prefs.edit().putInt(PREF_KEY_OUTCOME + String.valueOf(saveKey),
                    button.isChecked()? 1 : 0).apply();
            }
        };
}
