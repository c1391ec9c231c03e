package evsania.tpg.com.evsania;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.ui.widget.Widget;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import evsania.tpg.com.evsania.utils.ColorStats;
import evsania.tpg.com.evsania.utils.DetectionOutcome;
import evsania.tpg.com.evsania.utils.Helpers;
import evsania.tpg.com.evsania.utils.ImageProcessing;

public class HeartTestActivity extends AppCompatActivity {

    /**
     * ACTIVE while the current frame's red average is below the running average, NOT_ACTIVE while
     * it is above; only a switch from NOT_ACTIVE to ACTIVE counts as a beat.
     */
    enum STATE {
        NOT_ACTIVE, ACTIVE
    }

    /**
     * Phase timing relative to lastFailTS: status shows calibrating for the first 3200 ms after a
     * failure, collecting until MIN_DETECTION_TIME * 2 = 6400 ms, and after that the remove-finger
     * phase begins.
     */
    private final static long MIN_CALIBRATION_TIME = 3200L;
    private final static long MIN_DETECTION_TIME = 3200L;
    private final static long FAIL_RECOVER_TIME = 1500L;
    private XYPlot heartDataPlot = null;

    /**
     * The three series always hold the same number of points at the same implicit x positions;
     * each new value goes into exactly one of them with null in the other two, so the line colour
     * set at onCreate (green, red, blue) shows which outcome produced that stretch.
     */
    private SimpleXYSeries heartDataSeries = null;
    private SimpleXYSeries heartDataSeriesLie = null;
    private SimpleXYSeries heartDataSeriesNeutral = null;

    private TextView statusText = null;
    private boolean wasResult = false;

    private AdView adBanner;
    private AdView midAdBanner;

    /**
     * Eight LED images lit one by one during sampling; ledsIdx is the next one to light and wraps
     * back to 0 after the last.
     */
    private ImageView[] heartLeds;
    private int ledsIdx = 0;

    private View resetDialog;
    /**
     * Number of "new test" clicks since an interstitial was last attempted.
     */
    private int testCnt = 0;

    /**
     * Countdown in sampling ticks until the next vibration; it is only decremented while the
     * measurement is not failing.
     */
    private int samplingVibrateRate = -1;

    private Timer samplingTimer = null;
    private boolean active = false;
    private DetectionOutcome outcome;

    /**
     * Fixed y range of the plot, so the view does not rescale as noisy values arrive.
     */
    private static final int HEART_DATA_RANGE_MIN = -100;
    private static final int HEART_DATA_RANGE_MAX = 1000;
    /**
     * Number of points each series keeps; cleanPlot fills to this length and processSample adds
     * one point and removes one, so the length stays constant.
     */
    private static final int SAMPLES_SIZE = 1024;
    /**
     * Points appended per tick are SAMPLE_PER_CYCLE * rate, one tick every SAMPLING_RATE ms; with
     * rate 1.2 the loop runs while i < 18, giving 18 points per 75 ms.
     */
    private static final int SAMPLE_PER_CYCLE = 15;
    private static final long SAMPLING_RATE = 75;
    private static final long SCAN_ANIM_DURATION = 2000;

    private List<Double> heartData = new ArrayList<Double>();
    /**
     * Playback speed factor; loadSampleData shifts it by a uniform value in [-0.5, 0.5), so it
     * ends in [0.5, 1.5).
     */
    private double rate = 1D;
    /**
     * Grows without bound; reads take it modulo heartData.size(), so playback loops over the
     * recorded data.
     */
    private int lastSampleIndex = 0;

    /**
     * Set once the remove-finger phase is reached; the next failed measurement after that triggers
     * calcResults.
     */
    private boolean readyForDetection = false;

    //heart beat test
    private static boolean createCalled = true;
    private final int CAMERA_PERMISSION_REQUEST = 38533;
    private SurfaceHolder surfaceHolder = null;
    private boolean cameraInited = false;
    private SurfaceHolder.Callback surfaceCallback = null;
    /**
     * Static so the static preview callback and the surface callbacks can reach the open camera;
     * null whenever no camera is held.
     */
    private static Camera camera = null;
    /**
     * Ring buffer of the last four red averages; zero entries count as empty when the running
     * average is taken.
     */
    private static final int averageArraySize = 4;
    private static final int[] averageArray = new int[averageArraySize];
    private static STATE currentState = STATE.NOT_ACTIVE;
    private static int averageIndex;
    private static boolean beatDetected;
    private static TextView beatRateText;
    /**
     * Ring buffer of the last three BPM results; zero entries are ignored when they are averaged.
     */
    private static int beatsIndex = 0;
    private static final int beatsArraySize = 3;
    private static final int[] beatsArray = new int[beatsArraySize];
    /**
     * Beats counted since startTime; both are reset at the end of each 10-second window and
     * whenever frames are ignored.
     */
    private static double beats = 0;
    private static long startTime = 0;
    static int fpsCnt = 0;
    /**
     * Lets only one frame be processed at a time; a frame that arrives while another is in
     * progress is dropped.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    static Activity context = null;
    /**
     * Count of consecutive failing colour checks; it starts at 100 so the measurement counts as
     * failed until one good check resets it to 0.
     */
    private static int failGreenCnt = 100;

    private static boolean started = false;
    private static Object cameraSyncObject = new Object();
    /**
     * Set when the camera has been released, so the callback stops querying a camera that can no
     * longer be used.
     */
    private static boolean released = false;

    private static long lastBeatActiveTS = 0L;
    private static long lastBeatInactiveTS = System.currentTimeMillis();
    /**
     * Time of the most recent failed colour check; processSample measures the calibrating and
     * collecting phases from it.
     */
    private static long lastFailTS = 0L;

    /**
     * Runs on the camera's callback thread for each preview frame and shares all of its state
     * through static fields.
     */
    private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] bytes, Camera cam) {
            // While frames are not being counted, keep restarting the window and the failure
            // state, so counting starts fresh once frames are accepted.
            if (started == false || pause == true || camera == null) {
                startTime = System.currentTimeMillis();
                beats = 0;
                processing.set(false);
                measurementFailed = true;
                failGreenCnt = 100;
                return;
            }
            // Drops this frame if another is still being processed; every return path after this
            // point resets the flag, except the released check.
            if (!processing.compareAndSet(false, true)) return;
            final int  w;
            final int h;
            // Reads the preview size under the camera's lock, and only while the camera is not
            // marked released.
            synchronized (cam) {
                if (released) {
                    return;
                }
                Camera.Size size = cam.getParameters().getPreviewSize();
                w = size.width;
                h = size.height;
            }

            // Decodes a copy of the frame, so the camera may reuse its buffer while the colour
            // averages are computed.
            ColorStats colorStats = ImageProcessing.decodeYUV420SPtoColorAvg(bytes.clone(), w, h);
            int imgAvg = colorStats.getAvgRed();

            long now = System.currentTimeMillis();
            double passed = (now - startTime) / 1000.0;
            // A fully dark or saturated red average is skipped only during the first 3 s of a
            // window; after that it is processed like any other frame.
            if (imgAvg == 0 || imgAvg == 255) {
                if (passed < 3) {
                    processing.set(false);
                    return;
                }
            }
            // Running average of the nonzero ring entries, taken before the current frame is
            // added, so the frame is compared only against earlier frames.
            int averageArrayAvg = 0;
            int averageArrayCnt = 0;
            for (int i = 0; i < averageArray.length; i++) {
                if (averageArray[i] > 0) {
                    averageArrayAvg += averageArray[i];
                    averageArrayCnt++;
                }
            }
            //fail detection
            if (fpsCnt++ % 10 == 0) {
                if (colorStats.getAvgGreen() > 40 || colorStats.getAvgBlue() > 40 || colorStats.getAvgRed() < 8) {
                    failGreenCnt++;
                } else {
                    failGreenCnt = 0;
                }

                measurementFailed = (failGreenCnt > 1);
                if(measurementFailed) {
                    lastFailTS = System.currentTimeMillis();
                }

                Log.d("HeartTestActivity", "Stats: " + colorStats.toString());
            }

            int avg;
            if (averageArrayCnt > 0) {
                avg = averageArrayAvg / averageArrayCnt;
            } else {
                avg = 0;
            }

            // When imgAvg equals avg the state is kept. With an empty ring avg is 0, so any
            // nonzero frame reads as NOT_ACTIVE; a beat can therefore be counted only after a drop
            // below a real average.
            STATE newType = currentState;
            if (imgAvg < avg) {
                newType = STATE.ACTIVE;
                beatDetected = true;
                lastBeatActiveTS = System.currentTimeMillis();
                if (newType != currentState) {
                    beats++;
                }
            } else if (imgAvg > avg) {
                newType = STATE.NOT_ACTIVE;
                lastBeatInactiveTS = System.currentTimeMillis();
                beatDetected = false;
            }
            // The index wraps before the write, so the ring cycles through slots 0 to 3.
            if (averageIndex == averageArraySize) averageIndex = 0;
            averageArray[averageIndex] = imgAvg;
            averageIndex++;

            if (newType != currentState) {
                currentState = newType;
            }

            now = System.currentTimeMillis();
            double totalTimeInSecs = (now - startTime) / 1000.0;
            // After at least 10 s, bpm = beats / seconds * 60: 12 beats in 10.0 s gives 1.2 bps,
            // so 72 bpm. The shown value is the integer mean of the nonzero ring entries, so 72,
            // 75 and an empty slot give 147 / 2 = 73.
            if (totalTimeInSecs >= 10) {
                double bps = (beats / totalTimeInSecs);
                int bpm = (int) (bps * 60d);
                if (beatsIndex == beatsArraySize) beatsIndex = 0;
                beatsArray[beatsIndex] = bpm;
                beatsIndex++;

                int beatsArrayAvg = 0;
                int beatsArrayCnt = 0;
                for (int i = 0; i < beatsArray.length; i++) {
                    if (beatsArray[i] > 0) {
                        beatsArrayAvg += beatsArray[i];
                        beatsArrayCnt++;
                    }
                }
                int beatsAvg;
                if (beatsArrayCnt > 0) {
                    beatsAvg = beatsArrayAvg / beatsArrayCnt;
                } else {
                    beatsAvg = 0;
                }
                beatRateText.setText(String.valueOf(beatsAvg));
                // Starts a new 10-second window.
                startTime = System.currentTimeMillis();
                beats = 0;
            }
            processing.set(false);
        }
    };

    private static boolean waitForNext = true;
    private static Object waitForNextObject = new Object();

    /**
     * Starts true and is written by the camera callback and read by the sampling timer thread; it
     * drives both the status phases and the end of a test.
     */
    private static boolean measurementFailed = true;
    private static Object waitObject = new Object();
    private static boolean pause = false;

    /**
     * Synchronized with processSample, so a running tick cannot interleave with the reset. Empties
     * all three series and refills each with SAMPLES_SIZE small Gaussian values, giving the fixed
     * length that the add-one, remove-one scrolling relies on.
     */
    private synchronized void cleanPlot() {
        while (this.heartDataSeries.size() > 0) {
            this.heartDataSeries.removeFirst();
        }
        while (this.heartDataSeriesLie.size() > 0) {
            this.heartDataSeriesLie.removeFirst();
        }
        while (this.heartDataSeriesNeutral.size() > 0) {
            this.heartDataSeriesNeutral.removeFirst();
        }
        for (int i = 0; i <= SAMPLES_SIZE; i++) {
            this.heartDataSeries.addLast(null, new Random().nextGaussian());
            this.heartDataSeriesLie.addLast(null, new Random().nextGaussian());
            this.heartDataSeriesNeutral.addLast(null, new Random().nextGaussian());
        }

        // The loop adds SAMPLES_SIZE + 1 points, so removing one leaves exactly 1024 in each
        // series.
        this.heartDataSeries.removeFirst();
        this.heartDataSeriesLie.removeFirst();
        this.heartDataSeriesNeutral.removeFirst();

        // postInvalidate is used because this method is also called from the onCreate timer
        // thread.
        this.heartDataPlot.postInvalidate();
    }

    /**
     * Callers are a timer thread and the permission callback, so the work is posted to the UI
     * thread. It marks the test active and frames as counted, resets the plot, opens the camera
     * and replaces the sampling timer.
     */
    private void init() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                active = true;
                started = true;
                cleanPlot();
                initHeartBeatMeter(true);
                // Cancels any earlier sampling timer, so only one sampling loop runs at a time.
                if(samplingTimer != null) {
                    samplingTimer.cancel();
                }
                // Daemon timer: the first tick comes after 225 ms (3 × 75), then one tick every 75
                // ms.
                samplingTimer = new Timer(true);
                samplingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        processSample();
                        // While measuring, counts down to a 30 ms vibration, then rearms to 5 to
                        // 16 ticks and lights the next LED, green or red chosen at random.
                        if (!measurementFailed) {
                            samplingVibrateRate--;
                            if (samplingVibrateRate == 0) {
                                samplingVibrateRate = new Random().nextInt(12) + 5;
                                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        heartLeds[ledsIdx].setImageResource(new Random().nextBoolean() ? R.drawable.led_active_green : R.drawable.led_active_red_2);
                                        ledsIdx = (ledsIdx + 1) % heartLeds.length;
                                    }
                                });
                            }
                        }
                    }
                }, SAMPLING_RATE * 3, SAMPLING_RATE);
            }
        });
    }

    private void showInstruction(String instruction) {
        TextView resultText = findViewById(R.id.result_text);
        resultText.setText(instruction);
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f);
    }

    private void resetResult() {
        TextView resultText = findViewById(R.id.result_text);
        resultText.setText(R.string.calculating);
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42f);
    }

    /**
     * Runs on the UI thread. processSample may post it once per point of a tick; the active flag
     * lets only the first post stop the timer and start the scan.
     */
    private void calcResults() {
        readyForDetection = false;
        if (this.active) {
            this.active = false;
            if (this.samplingTimer != null) {
                this.samplingTimer.cancel();
                this.samplingTimer = null;
            }
            startScanning();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heart_test);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        this.adBanner = Helpers.InitAds(this, R.id.ad_banner_view);
        this.midAdBanner = Helpers.InitAds(this, R.id.mid_ad_banner_view);

        // All eight LEDs start grey; resetState greys them again for each new test.
        this.heartLeds = new ImageView[8];

        heartLeds[0] = findViewById(R.id.led_0);
        heartLeds[1] = findViewById(R.id.led_1);
        heartLeds[2] = findViewById(R.id.led_2);
        heartLeds[3] = findViewById(R.id.led_3);
        heartLeds[4] = findViewById(R.id.led_4);
        heartLeds[5] = findViewById(R.id.led_5);
        heartLeds[6] = findViewById(R.id.led_6);
        heartLeds[7] = findViewById(R.id.led_7);
        for (ImageView imageView : heartLeds) {
            imageView.setImageResource(R.drawable.led_inactive_grey);
        }

        Helpers.setFont(this, new int[]{R.id.status_text, R.id.heartTitle1, R.id.heartTitle2, R.id.result_text}, getString(R.string.app_font));

        // This panel stays hidden until Back is pressed while a result is showing.
        this.resetDialog = findViewById(R.id.ad_panel_big);
        this.resetDialog.setVisibility(View.GONE);

        // Reads the remote setting doHeartFinishAd, which defaults to true and falls back to true
        // on any exception. If an interstitial is available and shown, finish runs as its
        // callback; otherwise the activity finishes at once.
        findViewById(R.id.panel_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean doFinishAd;
                try {
                    doFinishAd = Boolean.parseBoolean(AppBrain.getSettings().get("doHeartFinishAd", "true"));
                } catch (Exception e) {
                    doFinishAd = true;
                }
                if (doFinishAd) {
                    InterstitialAd finishAd = Helpers.getInterstitialAd(HeartTestActivity.this);
                    if (finishAd != null) {
                        if (!Helpers.maybeShowInterstitial(HeartTestActivity.this, finishAd, new Runnable() {
                            @Override
                            public void run() {
                                HeartTestActivity.this.finish();
                            }
                        })) {
                            HeartTestActivity.this.finish();
                        }
                    } else {
                        HeartTestActivity.this.finish();
                    }
                } else {
                    HeartTestActivity.this.finish();
                }
            }
        });

        // Starts another test and counts the click. When the count reaches minTestsAd (default 5,
        // and 5 if the value is not a number; 0 or less turns this off), it tries an interstitial
        // and resets the count. For example, with minTestsAd 3 the third click tries one.
        findViewById(R.id.panel_new_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();
                resetDialog.setVisibility(View.GONE);
                int minTestCnt;
                try {
                    minTestCnt = Integer.parseInt(AppBrain.getSettings().get("minTestsAd", "5"));
                } catch (NumberFormatException e) {
                    minTestCnt = 5;
                }
                testCnt++;
                if (minTestCnt > 0 && testCnt >= minTestCnt) {
                    InterstitialAd ad = Helpers.getInterstitialAd(HeartTestActivity.this);
                    Helpers.maybeShowInterstitial(HeartTestActivity.this, ad, new Runnable() {
                        @Override
                        public void run() {
                            HeartTestActivity.this.testCnt = 0;
                        }
                    });
                    testCnt = 0;
                }
            }
        });

        this.resultView = findViewById(R.id.result_image);
        this.resultView.setVisibility(View.INVISIBLE);

        this.resultBck = findViewById(R.id.result_bck);
        this.resultBck.setVisibility(View.INVISIBLE);

        this.resultText = findViewById(R.id.result_text);
        this.resultText.setVisibility(View.INVISIBLE);

        // Takes the outcome for this test from the stored preferences before any sampling starts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.outcome = Helpers.getNextOutcome(prefs);

        this.heartScanningBeam = findViewById(R.id.heart_plot_scanning_beam_1);

        beatRateText = findViewById(R.id.beatRateText);

        this.heartDataPlot = findViewById(R.id.heart_data_plot_1);

        removeFreeSpaceFromPlot(this.heartDataPlot);

        this.heartDataPlot.setRangeBoundaries(HEART_DATA_RANGE_MIN, HEART_DATA_RANGE_MAX, BoundaryMode.FIXED);

        // Fills heartData, which processSample later reads modulo its size, and shifts rate.
        loadSampleData();

        // initialize the plot series
        this.heartDataSeries = new SimpleXYSeries("Heart data");
        this.heartDataSeries.useImplicitXVals();

        this.heartDataSeriesLie = new SimpleXYSeries("Heart data");
        this.heartDataSeriesLie.useImplicitXVals();

        this.heartDataSeriesNeutral = new SimpleXYSeries("Heart data");
        this.heartDataSeriesNeutral.useImplicitXVals();

        this.statusText = findViewById(R.id.status_text);
        this.statusText.setText(R.string.cover_camera);

        // Adds the series to the plot 50 ms later on a timer thread, with green for Truth, red for
        // Lie and blue for the rest. cleanPlot then gives them their starting content.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                heartDataPlot.addSeries(heartDataSeries, new LineAndPointFormatter(Color.rgb(0, 200, 0), 0, 0, null));
                heartDataPlot.addSeries(heartDataSeriesLie, new LineAndPointFormatter(Color.rgb(200, 0, 0), 0, 0, null));
                heartDataPlot.addSeries(heartDataSeriesNeutral, new LineAndPointFormatter(Color.rgb(0, 0, 200), 0, 0, null));
                cleanPlot();
            }
        }, 50L);

        // The first vibration comes after 3 to 7 measuring ticks.
        this.samplingVibrateRate = new Random().nextInt(5) + 3;
    }

    /**
     * While the result background is visible, Back shows the new-test/exit panel instead of
     * leaving. Otherwise it follows the same ad-gated path as the exit button and falls back to
     * the default Back handling.
     */
    @Override
    public void onBackPressed() {
        if (resultBck.getVisibility() == View.VISIBLE) {
            resetDialog.setVisibility(View.VISIBLE);
        } else {
            boolean doFinishAd;
            try {
                doFinishAd = Boolean.parseBoolean(AppBrain.getSettings().get("doHeartFinishAd", "true"));
            } catch (Exception e) {
                doFinishAd = true;
            }
            if (doFinishAd) {
                InterstitialAd ad = Helpers.getInterstitialAd(this);
                if (ad == null || !Helpers.maybeShowInterstitial(this, ad, new Runnable() {
                    @Override
                    public void run() {
                        HeartTestActivity.this.finish();
                    }
                })) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Prepares a new test on the UI thread. Result animations are cleared with their listeners
     * detached first, so their end callbacks do not run after the views are hidden. Then the plot
     * is refilled, sampling restarts and the next outcome is drawn.
     */
    private void resetState() {
        this.samplingVibrateRate = new Random().nextInt(5) + 3;
        for (ImageView imageView : heartLeds) {
            imageView.setImageResource(R.drawable.led_inactive_grey);
        }
        if (resultView.getAnimation() != null) {
            resultView.getAnimation().setAnimationListener(null);
            resultView.clearAnimation();
        }
        if (resultBck.getAnimation() != null) {
            resultBck.getAnimation().setAnimationListener(null);
            resultBck.clearAnimation();
        }
        if (resultText.getAnimation() != null) {
            resultText.getAnimation().setAnimationListener(null);
            resultText.clearAnimation();
        }
        resultView.setVisibility(View.INVISIBLE);
        resultBck.setVisibility(View.INVISIBLE);
        resultText.setVisibility(View.INVISIBLE);
        cleanPlot();
        if(samplingTimer != null) {
            samplingTimer.cancel();
        }
        samplingTimer = new Timer(true);
        samplingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                processSample();
                if (!measurementFailed) {
                    samplingVibrateRate--;
                    if (samplingVibrateRate == 0) {
                        // Rearms to 3 to 52 ticks; unlike the timer in init, this one vibrates
                        // without lighting LEDs.
                        samplingVibrateRate = new Random().nextInt(50) + 3;
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                    }
                }
            }
        }, SAMPLING_RATE * 3, SAMPLING_RATE);
        // Clearing readyForDetection and setting active lets calcResults stop this new run once it
        // ends.
        readyForDetection = false;
        this.active = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.outcome = Helpers.getNextOutcome(prefs);
    }

    /**
     * Appends each parseable line of the raw resource to heartData. Lines starting with # and
     * lines that are not numbers are skipped, and an I/O error keeps whatever was read so far.
     */
    private void loadSampleData() {
        this.rate += new Random().nextDouble() - 0.5d;
        InputStream is = getResources().openRawResource(R.raw.heart_25s_clear);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                if (nextLine.startsWith("#")) continue;
                try {
                    heartData.add(Double.parseDouble(nextLine));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the sampling timer thread. It takes one outcome per tick, then for each point scales
     * the next recorded value by a Gaussian factor of about ±7%, adds Gaussian noise with standard
     * deviation 25, appends the value to the chosen series and drops the oldest point.
     */
    private synchronized void processSample() {
        DetectionOutcome.DetectionOutcomeEnum outcomeToUse = outcome.getNextOutcome();
        final Random r = new Random();
        for (int i = 0; i < SAMPLE_PER_CYCLE * this.rate; i++) {
            // heartData must be non-empty here, because the index is taken modulo its size.
            double heartVal = heartData.get(lastSampleIndex++ % heartData.size());
            heartVal = heartVal * (1D + r.nextGaussian() * 0.07D) + r.nextGaussian() * 25D;
            // Phases for each point. When failing, an armed test posts calcResults, and otherwise
            // the point is forced to 0 on the neutral series. When not failing, the phase depends
            // on time since lastFailTS: with a failure at t, t+2000 is calibrating, t+5000 is
            // collecting and t+7000 is remove-finger, which arms detection.
            if (measurementFailed) {
                if (readyForDetection) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calcResults();
                        }
                    });
                } else {
                    // Once set, this override holds for the rest of the tick's points, even if
                    // measurementFailed clears partway through.
                    outcomeToUse = DetectionOutcome.DetectionOutcomeEnum.NonConclusive;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.cover_camera);
                        }
                    });
                    heartVal = 0d;
                }
            } else if ((lastFailTS + MIN_CALIBRATION_TIME) > System.currentTimeMillis()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(R.string.callibrating);
                    }
                });
            } else if ((lastFailTS + MIN_DETECTION_TIME * 2) > System.currentTimeMillis()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(R.string.collecting);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(R.string.remove_finger);
                    }
                });
                readyForDetection = true;
            }

            if (outcomeToUse == DetectionOutcome.DetectionOutcomeEnum.Truth) {
                heartDataSeries.addLast(null, heartVal);
                heartDataSeriesLie.addLast(null, null);
                heartDataSeriesNeutral.addLast(null, null);
            } else if (outcomeToUse == DetectionOutcome.DetectionOutcomeEnum.Lie) {
                heartDataSeries.addLast(null, null);
                heartDataSeriesLie.addLast(null, heartVal);
                heartDataSeriesNeutral.addLast(null, null);
            } else {
                heartDataSeries.addLast(null, null);
                heartDataSeriesLie.addLast(null, null);
                heartDataSeriesNeutral.addLast(null, heartVal);
            }

            // Removing one point per append keeps every series at SAMPLES_SIZE.
            this.heartDataSeries.removeFirst();
            this.heartDataSeriesLie.removeFirst();
            this.heartDataSeriesNeutral.removeFirst();
        }

        // The redraw is posted to the UI thread once per tick, not once per point.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartDataPlot.invalidate();
            }
        });
    }

    private View heartScanningBeam;

    /**
     * Sweeps the beam once across the plot in 2000 ms at constant speed. When the sweep ends, the
     * beam is hidden, the stored outcome is shown through Helpers.animateResult and the stored
     * outcome sequence is advanced.
     */
    private void startScanning() {
        // sweep the scanning beam across the plot
        this.heartScanningBeam.setVisibility(View.VISIBLE);
        System.out.println("leftBeam - VISIBLE");
        // The beam moves from -beamWidth/2 + 12dp to plotWidth - beamWidth/2 - 12dp, so its centre
        // travels from 12dp inside the left edge to 12dp inside the right edge.
        Animation scanAnimation = new TranslateAnimation(
                -this.heartScanningBeam.getWidth() / 2 + Helpers.dipToPixels(this, 12),
                this.heartDataPlot.getWidth() - this.heartScanningBeam.getWidth() / 2 - Helpers.dipToPixels(this, 12),
                0, 0);
        scanAnimation.setDuration(SCAN_ANIM_DURATION);
        scanAnimation.setInterpolator(new LinearInterpolator());
        // Without fill-after the beam snaps back at the end, which is why onAnimationEnd hides it.
        scanAnimation.setFillAfter(false);
        scanAnimation.setRepeatCount(0);
        scanAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                heartScanningBeam.setVisibility(View.GONE);
                Helpers.animateResult(HeartTestActivity.this, HeartTestActivity.this.outcome.getOutcome());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HeartTestActivity.this);
                Helpers.shiftOutcomes(prefs);
            }

        });

        this.heartScanningBeam.startAnimation(scanAnimation);
    }

    private ImageView resultView;
    private View resultBck;
    private View resultText;

    @Override
    protected void onDestroy() {
        if (this.adBanner != null) this.adBanner.destroy();
        if (this.midAdBanner != null) this.midAdBanner.destroy();
        Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
        // Stops the sampling timer so it does not keep posting to a destroyed activity.
        if(samplingTimer != null) {
            samplingTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Rearms the vibration countdown to 3 to 5 ticks and keeps the screen on;
     * disableHeartMeasurement clears that flag on pause.
     */
    @Override
    protected void onResume() {
        this.samplingVibrateRate = new Random().nextInt(3) + 3;
        if (this.adBanner != null) this.adBanner.resume();
        if (this.midAdBanner != null) this.midAdBanner.resume();
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The permission check runs 150 ms after resume on a timer thread, which then ends.
        final Timer permissionTimer = new Timer();
        permissionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If permission is already granted, init starts at once; otherwise the result
                // arrives in onRequestPermissionsResult.
                if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                }
                // Cancelling the one-shot timer ends its thread after this run.
                permissionTimer.cancel();
            }
        }, 150L);
    }

    /**
     * Only an explicit denial finishes the activity; an empty grantResults array, as when the
     * request is cancelled, falls through to init, just as a grant does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    init();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Releases the camera and stops sampling; the next onResume calls init again, which reopens
     * both.
     */
    @Override
    protected void onPause() {
        if (this.adBanner != null) this.adBanner.pause();
        if (this.midAdBanner != null) this.midAdBanner.pause();
        super.onPause();
        // release the camera
        disableHeartMeasurement();
        // init starts sampling again on resume.
        if (samplingTimer != null) {
            samplingTimer.cancel();
            samplingTimer = null;
        }
    }

    /**
     * Resets cameraInited so initCamera can open the camera again. released is set before camera
     * is cleared, so a frame already in the callback skips reading parameters.
     */
    private void disableHeartMeasurement() {
        cameraInited = false;
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            released = true;
            camera = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows the preview surface and takes its holder only on the first call. Each call registers a
     * new surface callback. When doInitCamera is set, it opens the camera and starts the preview
     * 250 ms later on a one-shot timer thread.
     */
    private void initHeartBeatMeter(boolean doInitCamera) {
        final SurfaceView preview = findViewById(R.id.cameraSurfaceView);
        preview.setVisibility(View.VISIBLE);

        if (surfaceHolder == null) {
            surfaceHolder = preview.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        surfaceCallback = createSurfaceCallback();
        surfaceHolder.addCallback(surfaceCallback);

        if (doInitCamera) {
            initCamera(surfaceHolder);
            final Timer previewTimer = new Timer();
            previewTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.startPreview();
                    }
                    previewTimer.cancel();
                }
            }, 250L);
        }
    }

    /**
     * surfaceCreated opens the camera, which does nothing if cameraInited is already set.
     * surfaceDestroyed unregisters this callback and releases the camera. surfaceChanged restarts
     * the preview.
     */
    SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                initCamera(holder);
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                holder.removeCallback(this);
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
                createCalled = false;
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (camera != null) {
                    camera.startPreview();
                }
            }
        };
    }

    /**
     * Does nothing while cameraInited is set. Otherwise it opens the default camera, turns on
     * torch mode when the device has a flash and picks the smallest preview size that fits, then
     * attaches the surface and frame callback. On any exception it releases the camera but leaves
     * cameraInited set.
     */
    private void initCamera(SurfaceHolder holder) {
        if (cameraInited) return;
        released = false;
        cameraInited = true;
        // Camera.open() returns null when the device has no back-facing camera, which leads to the
        // toast below.
        camera = Camera.open();
        if (camera == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HeartTestActivity.this, getString(R.string.missing_camera), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }

            int[] maxFps = new int[2];
            parameters.getPreviewFpsRange(maxFps);
            Camera.Size dimension = parameters.getPreviewSize();
            Camera.Size smallest = getSmallestPreviewSize(dimension.width, dimension.height, parameters);
            parameters.setPreviewSize(smallest.width, smallest.height);
            try {
                camera.setParameters(parameters);
                // Restarting the window here means the first 10-second BPM window counts from when
                // the camera was configured.
                startTime = System.currentTimeMillis();
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(previewCallback);
            } catch (Exception ex) {
                camera.setPreviewCallback(null);
                camera.release();
                released = true;
                camera = null;
            }
        }
    }

    /**
     * Among the supported sizes no larger than width × height, returns the one with the smallest
     * area. Ties keep the first found, and the result is null when none fit. For example, with a
     * 640×480 limit and the sizes 320×240 and 176×144, 176×144 is chosen.
     */
    private static Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea < resultArea) result = size;
                }
            }
        }
        return result;
    }

    /**
     * Returns the beat state last set by the camera callback.
     */
    public static STATE getCurrent() {
        return currentState;
    }

    // strip labels, margins, padding, backgrounds and grid lines so only the series lines remain
    private void removeFreeSpaceFromPlot(XYPlot plot) {
        plot.setRangeLabel(null);
        plot.getRangeLabelWidget().setHeight(0f);
        plot.getRangeLabelWidget().setPadding(0f, 0f, 0f, 0f);
        plot.getRangeLabelWidget().setMargins(0f, 0f, 0f, 0f);
        plot.getGraphWidget().setMarginLeft(0f);
        plot.getGraphWidget().setPaddingLeft(0f);
        // Widgets are first shrunk to zero size; the graph widget is then set to fill the plot and
        // anchored at its top-left corner.
        plot.getLegendWidget().setSize(new SizeMetrics(0f, SizeLayoutType.ABSOLUTE, 0f, SizeLayoutType.ABSOLUTE));
        plot.getRangeLabelWidget().setSize(new SizeMetrics(0f, SizeLayoutType.ABSOLUTE, 0f, SizeLayoutType.ABSOLUTE));
        plot.getDomainLabelWidget().setSize(new SizeMetrics(0f, SizeLayoutType.ABSOLUTE, 0f, SizeLayoutType.ABSOLUTE));
        Widget graphWidget = plot.getGraphWidget();
        graphWidget.setSize(new SizeMetrics(0f, SizeLayoutType.FILL, 0f, SizeLayoutType.FILL));
        graphWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0f, YLayoutStyle.ABSOLUTE_FROM_TOP);
        plot.setPlotMargins(0f, 0f, 0f, 0f);
        plot.setPlotPadding(0f, 0f, 0f, 0f);
        plot.setDomainLabelWidget(null);
        plot.setRangeLabelWidget(null);
        plot.setBackgroundPaint(null);
        plot.getGraphWidget().setBackgroundPaint(null);
        plot.getGraphWidget().setGridBackgroundPaint(null);
        plot.setBorderPaint(null);
        plot.getGraphWidget().setDomainLabelWidth(0f);
        plot.getGraphWidget().setRangeLabelWidth(0f);
        plot.getGraphWidget().setDomainLabelPaint(null);
        plot.getGraphWidget().setDomainOriginLabelPaint(null);
        plot.getGraphWidget().setRangeLabelPaint(null);
        plot.getGraphWidget().setRangeOriginLabelPaint(null);
        plot.getGraphWidget().setDomainOriginLinePaint(null);
        plot.getGraphWidget().setRangeOriginLinePaint(null);
        // The title, legend and label widgets are taken out of the layout manager so they take no
        // space at all.
        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());
        plot.getGraphWidget().setCursorPosition(-1f, -1f);
    }

}
