/*
 * Simulates a fingerprint scan: holding a finger on the left panel starts a 3-second beam and
 * panel animation, a repeating vibration, and a 200 ms timer that lights LEDs and fills three
 * filtered previews of a randomly chosen fingerprint image. Lifting early, or a cancelled gesture,
 * stops all of it and clears the display through clearState. Lifting after the beam animation ends
 * shows the result of the DetectionOutcome read from shared preferences and disables the panel.
 * The timer thread in filterFinger and the UI thread share fingerFilterIndex and
 * fingerFilterMultiplierIndex, and view changes are posted through runOnUiThread. New Test starts
 * over through resetState, while the exit button and the back key may show an interstitial ad,
 * controlled by AppBrain settings, before finishing.
 */
package evsania.tpg.com.evsania;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import evsania.tpg.com.evsania.utils.DetectionOutcome;
import evsania.tpg.com.evsania.utils.Helpers;

public class FingerTestActivity extends AppCompatActivity
{
    /**
     * The previews, their covers and the pads are parallel three-slot arrays indexed by
     * fingerFilterIndex, one slot per filtered preview.
     */
    private ImageView[] fingerPreviews = null;
    private View[] fingerPreviewsCovers = null;

    private Animation leftBckPanelAnim = null;
    private Animation leftBeamAnim = null;

    private ImageView leftBeam = null;
    private ImageView leftImage = null;
    private View leftFingerPanel = null;

    private AdView adBanner;
    private AdView midAdBanner;

    /**
     * Set when the beam animation ends; it decides whether ACTION_UP shows the result or aborts
     * the scan. Cleared on each ACTION_DOWN.
     */
    private boolean leftAnimCompleted = false;

    private boolean leftScanned = false;

    /**
     * Index into fp_resources chosen on each touch; filterFinger reads it to build the previews,
     * so it must be set before the filter timer starts.
     */
    private int leftFingerResId = -1;

    private Animation blinkingAnim = null;
    /**
     * Counts New Test clicks; set back to 0 once it reaches minTestsAd and an interstitial has
     * been attempted.
     */
    private int testCnt = 0;

    private boolean calcProcess = false;
    /**
     * Replaced on each ACTION_DOWN, then cancelled and nulled when the scan ends, aborts or is
     * reset.
     */
    private Timer fingerVibrationTimer = null;
    private Timer fingerFilterTimer = null;
    /**
     * Preview slot (0..2) that gets the next filtered bitmap; -1 makes filterFinger and its
     * already-posted updates do nothing.
     */
    private int fingerFilterIndex = 0;
    /**
     * Counts filter timer ticks since the touch; the count picks the LED, and every fifth tick
     * triggers a preview.
     */
    private int fingerFilterMultiplierIndex = 0;

    private ImageView[] fingerPads = null;
    private ImageView[] fingerLeds = null;

    /**
     * Shared by the panel and beam animations. With 200 ms ticks and a preview every 5 ticks, the
     * third preview lands at 15 × 200 = 3000 ms, when the animation ends.
     */
    private static final long SCAN_ANIM_DURATION = 3000;
    private static final long FINGER_TIMER_DELAY = 200;
    private static final long FINGER_TIMER_MULTIPLIER = 5;

    /**
     * Fingerprint drawables; one is picked at random per scan, with an index from 0 to 22.
     */
    private static int[] fp_resources = new int[]
    {
        R.drawable.fp_01, R.drawable.fp_02, R.drawable.fp_03, R.drawable.fp_04,
        R.drawable.fp_05, R.drawable.fp_06, R.drawable.fp_07, R.drawable.fp_08,
        R.drawable.fp_09, R.drawable.fp_10, R.drawable.fp_11, R.drawable.fp_12,
        R.drawable.fp_13, R.drawable.fp_14, R.drawable.fp_15, R.drawable.fp_16,
        R.drawable.fp_17, R.drawable.fp_18, R.drawable.fp_19, R.drawable.fp_20,
        R.drawable.fp_21, R.drawable.fp_22, R.drawable.fp_23
    };

    private DetectionOutcome outcome;

    private ImageView resultView;
    private View resultBck;
    private View resetDialog;
    private View resultText;

    /**
     * filterColors, filterModes and filterSlices are read at the same index, so each index names
     * one colour, blend mode and slice combination; their lengths must stay equal.
     */
    private int[] filterColors = { Color.BLUE, Color.CYAN, Color.MAGENTA, Color.RED, Color.YELLOW };
    private PorterDuff.Mode[] filterModes = new PorterDuff.Mode[]
    {
        PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SRC_ATOP,
        PorterDuff.Mode.OVERLAY, PorterDuff.Mode.DST_IN, PorterDuff.Mode.DARKEN
    };
    private Helpers.BitmapSliceEnum[] filterSlices = new Helpers.BitmapSliceEnum[]
    {
        Helpers.BitmapSliceEnum.Centered, Helpers.BitmapSliceEnum.TopLeft, Helpers.BitmapSliceEnum.TopRight,
        Helpers.BitmapSliceEnum.BottomLeft, Helpers.BitmapSliceEnum.BottomRight
    };

    /**
     * Shuffled on each touch; entry n gives the filter combination for preview n. Because it holds
     * only 0..2, just the first three of the five combinations are reachable.
     */
    private int[] indexes = new int[] {0, 1, 2};

    private boolean wasResult = false;

    /**
     * Sets the counter to -1 (effectively terminating all filter operations that are scheduled / in progress),
     * cancels the <code>fingerFilterTimer</code> (if still active) and resets the pads, LEDs and previews
     */
    private void clearState()
    {
        fingerFilterIndex = -1;
        fingerFilterMultiplierIndex = 0;
        if (fingerFilterTimer != null)
        {
            fingerFilterTimer.cancel();
        }
        fingerFilterTimer = null;

        // Iterates the view arrays, so it can only run after onCreate has filled them, which is
        // why onCreate calls it only after that point.
        for (ImageView fp : fingerPads)
        {
            fp.setImageResource(R.drawable.finger_preview_pad);
        }
        for (ImageView f : fingerLeds)
        {
            f.setImageResource(R.drawable.led_inactive_grey);
        }
        for (ImageView p : fingerPreviews)
        {
            p.setImageBitmap(null);
        }
    }

    @Override
    protected void onPause()
    {
        // The ad banners follow the activity lifecycle; either may be null, so each call is
        // guarded.
        if (adBanner != null) adBanner.pause();
        if (midAdBanner != null) midAdBanner.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (adBanner != null)
        {
            adBanner.destroy();
        }
        if (midAdBanner != null)
        {
            midAdBanner.destroy();
        }
        // Cancelling both timers stops further ticks from posting work to this activity after it
        // is destroyed.
        if (fingerVibrationTimer != null) fingerVibrationTimer.cancel();
        if (fingerFilterTimer != null) fingerFilterTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        if (adBanner != null) adBanner.resume();
        if (midAdBanner != null) midAdBanner.resume();
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finger_test);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        adBanner = Helpers.InitAds(this, R.id.ad_banner_view);
        midAdBanner = Helpers.InitAds(this, R.id.mid_ad_banner_view);

        resultView = findViewById(R.id.result_image);
        // The result views start hidden; onBackPressed uses the visibility of resultBck to tell
        // whether a result is on screen.
        resultView.setVisibility(View.INVISIBLE);
        resultBck = findViewById(R.id.result_bck);
        resultBck.setVisibility(View.INVISIBLE);
        resultText = findViewById(R.id.result_text);
        resultText.setVisibility(View.INVISIBLE);

        Helpers.setFont(this, new int[]
        {
            R.id.firstFingerLabel, R.id.scanning_text,
            R.id.fingerTitle1, R.id.fingerTitle2, R.id.result_text
        }, getString(R.string.app_font));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The outcome for the first scan is read here; resetState replaces it before each new
        // test.
        outcome = Helpers.getNextOutcome(prefs);

        fingerPreviews = new ImageView[]
        {
            findViewById(R.id.finger_preview_1),
            findViewById(R.id.finger_preview_2),
            findViewById(R.id.finger_preview_3)
        };
        fingerPreviewsCovers = new View[]
        {
            findViewById(R.id.finger_preview_cover_1),
            findViewById(R.id.finger_preview_cover_2),
            findViewById(R.id.finger_preview_cover_3)
        };

        fingerPads = new ImageView[]
            {
                findViewById(R.id.finger_pad_1),
                findViewById(R.id.finger_pad_2),
                findViewById(R.id.finger_pad_3)
            };
        fingerLeds = new ImageView[]
        {
            findViewById(R.id.led_0), findViewById(R.id.led_1),
            findViewById(R.id.led_2), findViewById(R.id.led_3),
            findViewById(R.id.led_4), findViewById(R.id.led_5),
            findViewById(R.id.led_6), findViewById(R.id.led_7)
        };

        clearState();

        resetDialog = findViewById(R.id.ad_panel_big);
        // The dialog holding Exit and New Test stays hidden until back is pressed while a result
        // is shown.
        resetDialog.setVisibility(View.GONE);

        findViewById(R.id.panel_exit).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // "Finish" click
                boolean doFingerFinishAd = true;
                try {
                    // A missing setting gives "true" through the default, and any exception also
                    // leaves the flag true.
                    doFingerFinishAd = Boolean.parseBoolean(AppBrain.getSettings().get("doFingerFinishAd", "true"));
                }
                catch (Exception ignored) { }
                if (doFingerFinishAd)
                {
                    InterstitialAd interstitialAd = Helpers.getInterstitialAd(FingerTestActivity.this);
                    // If the interstitial is shown, finishing waits for its callback and the click
                    // returns here; otherwise the activity finishes at once.
                    if (interstitialAd != null &&
                            Helpers.maybeShowInterstitial(FingerTestActivity.this, interstitialAd, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    FingerTestActivity.this.finish();
                                }

                            }))
                        return;
                }
                FingerTestActivity.this.finish();
            }
        });

        findViewById(R.id.panel_new_test).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // "New Test" click
                resetState();
                resetDialog.setVisibility(View.GONE);
                // Example with the default 5: clicks one to four only count up, and the fifth
                // tries an interstitial and sets the count back to 0. A value of 0 or below turns
                // the ad off, and a non-numeric value keeps 5.
                int minTestsAd = 5;
                try {
                    minTestsAd = Integer.parseInt(AppBrain.getSettings().get("minTestsAd", "5"));
                } catch (NumberFormatException ignored) {}
                testCnt++;
                if (minTestsAd > 0 && testCnt >= minTestsAd)
                {
                    // Try show interstitial Ad
                    InterstitialAd interstitialAd = Helpers.getInterstitialAd(FingerTestActivity.this);
                    Helpers.maybeShowInterstitial(FingerTestActivity.this, interstitialAd, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            testCnt = 0;
                        }

                    });
                    // Reset count regardless of whether the interstitial Ad was actually shown or not...
                    testCnt = 0;
                }
            }
        });

        blinkingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_blink);

        leftBeam = findViewById(R.id.left_finger_beam);
        leftImage = findViewById(R.id.left_finger_image);
        leftFingerPanel = findViewById(R.id.left_overlay);

        leftFingerPanel.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, final MotionEvent event) {
                        // While calcProcess is true, every touch is consumed and ignored.
                        if (calcProcess) return true;
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                            if (fingerVibrationTimer != null)
                                fingerVibrationTimer.cancel();
                            fingerVibrationTimer = new Timer();
                            // The first buzz comes 500 ms after the touch, then one every 500 ms
                            // until the scan ends or aborts. Repeat -1 plays the pattern once per
                            // tick: start at once, 66 ms on, 33 ms off, 66 ms on.
                            fingerVibrationTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                                    v.vibrate(new long[] {0, 66, 33, 66}, -1);
                                }
                            },
                            500, 500);
                            } catch (Exception ignored) {}

                            // Wipes the previous scan's pads, LEDs and previews and stops any old
                            // filter timer before a new one is created.
                            clearState();
                            leftFingerResId = new Random().nextInt(fp_resources.length);
                            leftImage.setImageResource(fp_resources[leftFingerResId]);

                            // Raising the index from -1 to 0 lets filterFinger work again for this
                            // scan.
                            fingerFilterIndex = 0;
                            fingerFilterMultiplierIndex = 0;
                            Helpers.shuffleArray(indexes);

                            // Timer is used to "heartbeat", in order to change (increase) certain LEDs as part
                            // of some sort of a calculation process...
                            fingerFilterTimer = new Timer();
                            fingerFilterTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    filterFinger();
                                }
                            }, FINGER_TIMER_DELAY, FINGER_TIMER_DELAY);

                            // Shrinks the background panel's height from full to zero around the
                            // parent's bottom-right corner over 3000 ms, and FillAfter keeps it
                            // collapsed afterwards. Animation.ABSOLUTE is 0, so it plays once and
                            // REVERSE has no effect.
                            leftBckPanelAnim =
                                    new ScaleAnimation(1f, 1f, 1f, 0f,
                                            Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 1f);
                            leftBckPanelAnim.setDuration(SCAN_ANIM_DURATION);
                            leftBckPanelAnim.setFillAfter(true);
                            leftBckPanelAnim.setFillBefore(true);
                            leftBckPanelAnim.setRepeatMode(Animation.REVERSE);
                            leftBckPanelAnim.setRepeatCount(Animation.ABSOLUTE);
                            leftBckPanelAnim.setInterpolator(new LinearInterpolator());

                            View panel = findViewById(R.id.left_bck_panel);
                            // Cleared before the animations start so that an early lift takes the
                            // abort branch.
                            leftAnimCompleted = false;
                            leftScanned = false;
                            panel.setAnimation(leftBckPanelAnim);
                            panel.startAnimation(leftBckPanelAnim);

                            leftBeam.setVisibility(View.VISIBLE);
                            leftBeam.setImageResource(R.drawable.scan_beam);
                            System.out.println("leftBeam - VISIBLE");

                            // The beam moves down twice the finger_beam_height resource, converted
                            // from dp to pixels; for example, 50 dp at density 2 gives 100 px and
                            // a 200 px travel.
                            float beamOffset =
                                    Helpers.dipToPixels(FingerTestActivity.this, getResources().getInteger(R.integer.finger_beam_height));
                            leftBeamAnim = new TranslateAnimation(0, 0, 0, beamOffset * 2);
                            leftBeamAnim.setDuration(SCAN_ANIM_DURATION);
                            leftBeamAnim.setInterpolator(new LinearInterpolator());
                            leftBeamAnim.setFillAfter(false);
                            leftBeamAnim.setRepeatCount(Animation.ABSOLUTE);
                            leftBeam.startAnimation(leftBeamAnim);

                            // The animation only begins on the next drawn frame, so this listener,
                            // attached after startAnimation, still receives onAnimationStart.
                            leftBeamAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    View scanningText = findViewById(R.id.scanning_text);
                                    scanningText.setVisibility(View.VISIBLE);
                                    scanningText.startAnimation(blinkingAnim);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The scan counts as complete only after this callback from
                                    // the beam animation; the panel animation has no listener.
                                    leftAnimCompleted = true;
                                    leftBeam.setVisibility(View.GONE);
                                    blinkingAnim.cancel();
                                    View scanningText = findViewById(R.id.scanning_text);
                                    scanningText.clearAnimation();
                                    scanningText.setVisibility(View.INVISIBLE);
                                    // Vibration stops when the beam finishes, even if the finger
                                    // is still down.
                                    if (fingerVibrationTimer != null) fingerVibrationTimer.cancel();
                                    fingerVibrationTimer = null;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        } else if (((event.getAction() == MotionEvent.ACTION_UP) && (!leftAnimCompleted))
                                || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                            if (fingerVibrationTimer != null) fingerVibrationTimer.cancel();
                            fingerVibrationTimer = null;
                            if (leftBckPanelAnim != null) leftBckPanelAnim.cancel();
                            if (leftBeamAnim != null) leftBeamAnim.cancel();
                            leftBeam.setVisibility(View.GONE);
                            leftBeam.setImageBitmap(null);
                            System.out.println("leftBeam - GONE");
                            clearState();
                        }
                        // Handle MotionEvent.ACTION_UP only if the left-finger animation has completed!
                        // (meaning you can't just raise your finger and try again)
                        else if ((event.getAction() == MotionEvent.ACTION_UP) && leftAnimCompleted) {
                            if (fingerVibrationTimer != null) fingerVibrationTimer.cancel();
                            fingerVibrationTimer = null;
                            // The panel is disabled so that no new scan starts until resetState
                            // enables it again.
                            leftScanned = true;
                            leftFingerPanel.setClickable(false);
                            leftFingerPanel.setEnabled(false);
                            // Shows the outcome loaded earlier; shiftOutcomes then runs on the
                            // same preferences from which resetState reads the next outcome.
                            Helpers.animateResult(FingerTestActivity.this, outcome.getOutcome());
                            Helpers.shiftOutcomes(PreferenceManager.getDefaultSharedPreferences(FingerTestActivity.this));
                        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                            System.out.println("Other event");
                            leftBeam.setVisibility(View.GONE);
                            System.out.println("leftBeam - GONE");
                        }
                        // Returning true keeps this view receiving the rest of the gesture,
                        // including the UP that decides the result.
                        return true;
                    }
                });
    }

    @SuppressWarnings("EmptyCatchBlock")
    @Override
    public void onBackPressed()
    {
        // While a result is shown, back opens the Exit / New Test dialog instead of leaving.
        if (resultBck.getVisibility() == View.VISIBLE)
        {
            resetDialog.setVisibility(View.VISIBLE);
        }
        else
        {
            // Same ad-before-exit logic as the Exit button, except that without an ad the default
            // back handling runs.
            boolean doFingerFinishAd = true;
            try {
                doFingerFinishAd = Boolean.parseBoolean(AppBrain.getSettings().get("doFingerFinishAd", "true"));
            }
            catch (Exception ignored) { }
            if (doFingerFinishAd)
            {
                InterstitialAd interstitialAd = Helpers.getInterstitialAd(this);
                if (interstitialAd != null &&
                        Helpers.maybeShowInterstitial(FingerTestActivity.this, interstitialAd, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FingerTestActivity.this.finish();
                            }

                        }))
                    return;
            }
            super.onBackPressed();
        }
    }

    private void resetState()
    {
        // Clearing a running animation can fire its end callback, so each listener is removed
        // first to stop the result sequence from carrying on.
        if (resultView.getAnimation() != null)
        {
            resultView.getAnimation().setAnimationListener(null);
            resultView.clearAnimation();
        }
        if (resultBck.getAnimation() != null)
        {
            resultBck.getAnimation().setAnimationListener(null);
            resultBck.clearAnimation();
        }
        if (resultText.getAnimation() != null)
        {
            resultText.getAnimation().setAnimationListener(null);
            resultText.clearAnimation();
        }
        resultView.setVisibility(View.INVISIBLE);
        resultBck.setVisibility(View.INVISIBLE);
        resultText.setVisibility(View.INVISIBLE);

        if (fingerVibrationTimer != null) fingerVibrationTimer.cancel();
        fingerVibrationTimer = null;
        if (leftBckPanelAnim != null) leftBckPanelAnim.cancel();
        if (leftBeamAnim != null) leftBeamAnim.cancel();
        // Re-enables the panel that was disabled when the previous scan finished.
        leftFingerPanel.setClickable(true);
        leftFingerPanel.setEnabled(true);
        leftBeam.setVisibility(View.GONE);
        leftBeam.setImageBitmap(null);
        System.out.println("leftBeam - GONE");
        clearState();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Loads the outcome used by the next scan.
        outcome = Helpers.getNextOutcome(pref);
    }

    /**
     * Runs on the filter timer's thread every 200 ms. Each tick posts one LED update, and every
     * fifth tick also builds a filtered bitmap here, off the UI thread, and posts it into the next
     * preview slot. Example: ticks 1 to 15 light LEDs 0 to 7 and then 0 to 6, and ticks 5, 10 and
     * 15 fill previews 0, 1 and 2, after which the timer is cancelled.
     */
    private void filterFinger()
    {
        // clearState sets the index to -1, so ticks that were already scheduled when the timer was
        // cancelled do nothing. The index is read once, as the UI thread may change it meanwhile.
        final int filterIndex = fingerFilterIndex;
        if (filterIndex >= 0)
        {
            // Captured now because the counter is incremented below, before the posted runnable
            // runs.
            final int ledIdx = fingerFilterMultiplierIndex;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DetectionOutcome.DetectionOutcomeEnum o = outcome.getNextOutcome();
                    // Truth gives a green LED; any other value gives a red one.
                    int resId = o == DetectionOutcome.DetectionOutcomeEnum.Truth
                            ? R.drawable.led_active_green
                            : R.drawable.led_active_red_2;
                    // The modulo wraps past the eight LEDs; for example, tick 9 has ledIdx 8 and
                    // lights LED 0 again.
                    fingerLeds[ledIdx % fingerLeds.length].setImageResource(resId);
                }
            });
            fingerFilterMultiplierIndex++;
            if (fingerFilterMultiplierIndex % FINGER_TIMER_MULTIPLIER == 0)
            {
                // The shuffled entry for the slot read at the start of this tick picks the colour,
                // mode and slice of this preview.
                final int i = indexes[filterIndex];
                final Bitmap filteredFingerBitmap =
                        Helpers.filterBitmap(this,
                                fp_resources[leftFingerResId], filterColors[i], filterModes[i], filterSlices[i]);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again on the UI thread because clearState may have set the index
                        // to -1 after this runnable was posted.
                        if (fingerFilterIndex >= 0)
                        {
                            fingerPreviews[fingerFilterIndex].setImageBitmap(filteredFingerBitmap);
                            fingerPreviewsCovers[fingerFilterIndex].setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            fingerPads[fingerFilterIndex].setImageResource(R.drawable.finger_pad_active);

                            fingerFilterIndex++;
                            // After the third preview the index goes back to 0 and the timer is
                            // cancelled, so no further ticks run for this scan.
                            if (fingerFilterIndex >= fingerPreviews.length && fingerFilterTimer != null)
                            {
                                fingerFilterIndex = 0;
                                fingerFilterTimer.cancel();
                            }
                        }
                    }
                });
            }
        }
    }

}
