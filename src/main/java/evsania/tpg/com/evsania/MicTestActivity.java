/*
 * Runs a microphone test screen: one toggle button starts a MicRecorder, whose listener feeds an
 * amplitude bar, a speech-status label and a scrolling three-series waveform plot while eight LEDs
 * blink at random. Stopping the recording disables the button and sweeps a scanning beam across
 * the plot with vibration pulses. When the sweep ends, the DetectionOutcome read from shared
 * preferences goes to Helpers.animateResult, and Helpers.shiftOutcomes is called on those
 * preferences. The recorded samples are only plotted and are never passed to the outcome. Once a
 * result is visible, Back opens a panel offering a new test, which resets the screen and reads a
 * fresh outcome, or exit, which may first show an interstitial ad depending on AppBrain settings.
 */
package evsania.tpg.com.evsania;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import evsania.tpg.com.evsania.utils.DetectionOutcome;
import evsania.tpg.com.evsania.utils.Helpers;
import evsania.tpg.com.evsania.utils.MicRecorder;

public class MicTestActivity extends AppCompatActivity
{

	/**
	 * Number of points kept in each plot series; onNewSample trims to it and cleanPlot refills to
	 * it.
	 */
	private final static int SAMPLES_SIZE = 192;
	/**
	 * Half-height of the fixed y range, so the plot spans -4096 to 4096; with samples scaled by 3,
	 * any sample beyond about ±1365 falls outside it.
	 */
	private static final int MIC_DATA_RANGE = 16 * 256;
	/**
	 * Length in milliseconds of one beam sweep in startScanning, which also bounds how many
	 * vibration pulses fire.
	 */
	private static final long SCAN_ANIM_DURATION = 2500;


	private AdView adBanner;
	private AdView midAdBanner;
	private ProgressBar amplitudeBar = null;
    private ImageButton startRecordingButton = null;
    private XYPlot micDataPlot = null;
    private TextView speechStatusText = null;

    /**
     * Each plotted sample adds one point to every one of the three series, exactly one of them
     * non-null, so their implicit x indices stay aligned and the trace colour can switch point by
     * point.
     */
    private SimpleXYSeries micDataSeries = null;
    private SimpleXYSeries micDataSeriesLie = null;
    private SimpleXYSeries micDataSeriesNeutral = null;
    private View scanningBeam = null;
    private MicRecorder micRecorder = null;

    private DetectionOutcome outcome;
    private ImageView resultView;
	private View resultBck;
    private View resultText;
    private ImageView[] micLeds;
	private View resetDialog;

    /**
     * View changes from these callbacks go through runOnUiThread or postInvalidate rather than
     * touching views directly.
     */
    private MicRecorder.MicRecorderListener recorderListener = new MicRecorder.MicRecorderListener() {

        @Override
        public void onNewSampleAmplitude(final double a) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// The bar's maximum only grows: when a exceeds it, the new maximum is a
					// divided by the square root of two, capped at 2^24. For example, a = 1000
					// over a maximum of 100 gives a new maximum of 707.
					if(amplitudeBar.getMax() < a){
	                    amplitudeBar.setMax(Math.min((int) Math.pow(2, 24), (int) (a / Math.sqrt(2))));
	                }

	                amplitudeBar.setProgress((int) a);
				}
			});
        }

        @Override
        public void onNewSample(short[] buffer, int readSize) {
        	DetectionOutcome.DetectionOutcomeEnum outcomeType;
        	
        	// take 4 samples from each buffer
        	int samplesPerBuffer = 4;
        	// Step between picked samples: readSize 1024 gives 256 and picks indices 0, 256, 512
        	// and 768, while readSize 1026 still gives 256 and also picks 1024. readSize must be
        	// at least 4 for the step to be positive.
        	int shiftFactor = (readSize / samplesPerBuffer);
        	
            for (int i=0; i < readSize; i += shiftFactor) {
            	// The outcome sequence advances once per plotted point, whether or not speech is
            	// detected.
            	outcomeType = outcome.getNextOutcome();
            	
                // While speech is detected the point goes to the green series, or to the red one
                // when the outcome is Lie; otherwise it goes to the blue neutral series. Scaling
                // by 3 enlarges the trace inside the fixed range.
                if (speechDetected) {
                	micDataSeries.addLast(null, (outcomeType != DetectionOutcome.DetectionOutcomeEnum.Lie) ? (buffer[i]) * 3 : null);
                	micDataSeriesLie.addLast(null, (outcomeType == DetectionOutcome.DetectionOutcomeEnum.Lie) ? (buffer[i]) * 3 : null);
                	
                	micDataSeriesNeutral.addLast(null, null);
                } else {
                	micDataSeries.addLast(null, null);
                	micDataSeriesLie.addLast(null, null);
                	
                	micDataSeriesNeutral.addLast(null, (buffer[i]) * 3);

                }

                // All three series are trimmed together, holding each at SAMPLES_SIZE points so
                // the trace scrolls left.
                if (micDataSeries.size() > SAMPLES_SIZE) {
                    micDataSeries.removeFirst();
                    micDataSeriesLie.removeFirst();
                    micDataSeriesNeutral.removeFirst();
                    
                }
            }

            // postInvalidate can be called from any thread, so no runOnUiThread is needed here.
            micDataPlot.postInvalidate();
        }

        @Override
        public void onVoiceDetectionState(boolean state) {
            // The field is set before posting, so both the UI runnable and later onNewSample calls
            // see the new state.
            speechDetected = state;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (speechDetected) {
                        speechStatusText.setText(R.string.speech_detected);
                    } else {
                        speechStatusText.setText(R.string.listening);
                    }
                }
            });


        }
    };

    /**
     * Written by onVoiceDetectionState and read in onNewSample to choose the series for each
     * point.
     */
    private boolean speechDetected = false;
    private boolean wasResult = false;
    /**
     * Index of the next LED to light; it wraps around the eight LEDs.
     */
    private int ledsIdx = 0;
	/**
	 * New tests started from the reset panel since the last interstitial attempt.
	 */
	private int testCnt = 0;
	private Timer ledsTimer = null;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final int RECORD_AUDIO_PERMISSION_REQUEST = 38531;
	/**
	 * Timer for vibration pulses during the beam sweep; it is cancelled when the sweep ends or the
	 * activity is destroyed.
	 */
	private Timer scanVibrate = null;


    public MicTestActivity()
    {
        super();

        System.out.println("MicTestActivity - constructor");
    }
    
    @Override
	protected void onPause() 
	{
		// Either banner may be null, so each is checked; banners are paused here and resumed in
		// onResume.
		if (adBanner != null)
		{
			adBanner.pause();
		}

		if (midAdBanner != null)
		{
			midAdBanner.pause();
		}
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{       
		if (adBanner != null)
		{
			adBanner.resume();
		}
		
		if (midAdBanner != null)
		{
			midAdBanner.resume();
		}
		
		super.onResume();
	}

    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Window features must be requested before any content is set, hence this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstance);
        this.setContentView(R.layout.activity_mic_test);
        if(getSupportActionBar() != null) getSupportActionBar().hide();

        adBanner = Helpers.InitAds(this, R.id.ad_banner_view);
        midAdBanner = Helpers.InitAds(this, R.id.mid_ad_banner_view);

        Helpers.setFont(this, new int[] {
        		R.id.micTitle1, R.id.micTitle2,
        		R.id.mic_speech_status,
        		R.id.result_text
        	}, getString(R.string.app_font));


        resultView = findViewById(R.id.result_image);
		resultView.setVisibility(View.INVISIBLE);
		resultBck = findViewById(R.id.result_bck);
		resultBck.setVisibility(View.INVISIBLE);
		resultText = findViewById(R.id.result_text);
		resultText.setVisibility(View.INVISIBLE);
        
        // The outcome to be shown for this test is read from shared preferences up front, before
        // any recording.
        outcome = Helpers.getNextOutcome( PreferenceManager.getDefaultSharedPreferences(this) );
        
        micLeds = new ImageView[] {
        		findViewById(R.id.led_0), findViewById(R.id.led_1),
        		findViewById(R.id.led_2), findViewById(R.id.led_3),
        		findViewById(R.id.led_4), findViewById(R.id.led_5),
        		findViewById(R.id.led_6), findViewById(R.id.led_7)
        	};
        // All eight LEDs start grey; resetState greys them again for each new test.
        for (ImageView led : micLeds) {
        	led.setImageResource(R.drawable.led_inactive_grey);
		}

        
        // The reset panel stays hidden until Back is pressed while a result is showing.
        resetDialog = findViewById(R.id.ad_panel_big);
		resetDialog.setVisibility(View.GONE);
		
		View resetDialogExit = findViewById(R.id.panel_exit);
		resetDialogExit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Defaults to showing an ad; any exception while reading or parsing the AppBrain
				// setting keeps true.
				boolean doVoiceFinishAd = true;
				try	{ doVoiceFinishAd = Boolean.parseBoolean( AppBrain.getSettings().get("doVoiceFinishAd", "true") ); }
				catch (Exception e) {}
				
				if (doVoiceFinishAd)
				{
					InterstitialAd mInterstitialAd = Helpers.getInterstitialAd(MicTestActivity.this);
					  
			    	// When an ad is shown, finish runs from its callback; with no ad, or when
			    	// maybeShowInterstitial returns false, the activity finishes at once.
			    	if (mInterstitialAd == null  ||  ! Helpers.maybeShowInterstitial(MicTestActivity.this, mInterstitialAd, new Runnable() { @Override public void run() { finish(); } }))
			    	{
			    		finish();
			    	}
				}
				else
				{
					finish();
				}
			}
		});

		View resetDialogAction = findViewById(R.id.panel_new_test);
		resetDialogAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetState();
				resetDialog.setVisibility(View.GONE);
				
				// minTestsAd sets how many new tests pass between interstitial attempts. A
				// non-numeric value keeps 5, and 0 or less turns the attempt off. With 5, the
				// fifth new test tries an ad and restarts the count.
				String minTestsStr = AppBrain.getSettings().get("minTestsAd", "5");
				
				int minTests = 5;
				try { minTests = Integer.parseInt(minTestsStr); } catch(NumberFormatException nfe) {}
				
				testCnt++;
				
		    	if (minTests > 0  &&  testCnt >= minTests)
		    	{
		    		InterstitialAd mInterstitialAd = Helpers.getInterstitialAd(MicTestActivity.this);

					Helpers.maybeShowInterstitial(MicTestActivity.this, mInterstitialAd, new Runnable() { @Override public void run()
					{
						testCnt = 0;
					}
					});
		    		
		    		// The count is reset here as well as in the ad callback, so it restarts
		    		// whether or not that callback runs.
		    		testCnt = 0;
		    	}
			}
		});
		
        micRecorder = new MicRecorder(this, recorderListener);

        micDataPlot = findViewById(R.id.mic_data_plot);
		amplitudeBar = findViewById(R.id.progress_amplitude);
		startRecordingButton = findViewById(R.id.button_start_recording);
		speechStatusText = findViewById(R.id.mic_speech_status);
		scanningBeam = findViewById(R.id.mic_plot_scanning_beam);
		scanningBeam.setVisibility(View.GONE);

		startRecordingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
                // The same button starts and stops recording, switching on
                // MicRecorder.isRecording.
                if (!micRecorder.isRecording()) 
                {
                    micRecorder.startRecording();
                    startRecordingButton.setImageResource(R.drawable.mic_stop_button_selector);

                    // Clearing the plot here starts every recording from a flat 192-point trace.
                    cleanPlot();

                    
                    // Daemon timer. After 180 ms, and every 180 ms from then on, it lights the
                    // next LED green or red at random on the UI thread, so a full round of eight
                    // LEDs takes 1.44 s.
                    ledsTimer = new Timer(true);
                    ledsTimer.schedule(new TimerTask() {
						@Override
						public void run()
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									micLeds[ledsIdx].setImageResource( ( (new Random()).nextBoolean() ) ? (R.drawable.led_active_green) : (R.drawable.led_active_red_2) );
									ledsIdx = (ledsIdx + 1) % micLeds.length;
								}
							});
						}
					}, 180l, 180l);
                    
                   
                } 
                else 
                {
                    micRecorder.stopRecording();
                    
                    startRecordingButton.setImageResource(R.drawable.mic_button_selector);
                    
                    // The button stays disabled until resetState re-enables it for a new test.
                    startRecordingButton.setEnabled(false);
                    startRecordingButton.setClickable(false);
                    
                    startScanning();
                    
                    // The LEDs keep their last colours; only the timer stops.
                    if(ledsTimer != null)
                    {
                    	ledsTimer.cancel();
                    	ledsTimer = null;
                    }
                }
            }
		});

        // With implicit x values, each point's x is its position in the list, so removeFirst
        // shifts the trace left.
        micDataSeries = new SimpleXYSeries("Mic data");
        micDataSeries.useImplicitXVals();
        
        micDataSeriesLie = new SimpleXYSeries("Mic data");
        micDataSeriesLie.useImplicitXVals();
        
        micDataSeriesNeutral = new SimpleXYSeries("Mic data");
        micDataSeriesNeutral.useImplicitXVals();
        
        micDataPlot.setRangeLabel(null);
        micDataPlot.getRangeLabelWidget().setHeight(0);
        micDataPlot.getRangeLabelWidget().setPadding(0, 0, 0, 0);
        micDataPlot.getRangeLabelWidget().setMargins(0, 0, 0, 0);
        
        micDataPlot.getGraphWidget().setMarginLeft(0);
        micDataPlot.getGraphWidget().setPaddingLeft(0);
        
        // The legend and label widgets are shrunk to zero here, then removed from the layout in
        // removeFreeSpaceFromPlot.
        micDataPlot.getLegendWidget().setSize( new SizeMetrics( 0, SizeLayoutType.ABSOLUTE, 0, SizeLayoutType.ABSOLUTE ) );
        micDataPlot.getRangeLabelWidget().setSize( new SizeMetrics( 0, SizeLayoutType.ABSOLUTE, 0, SizeLayoutType.ABSOLUTE ) );
        micDataPlot.getDomainLabelWidget().setSize( new SizeMetrics( 0, SizeLayoutType.ABSOLUTE, 0, SizeLayoutType.ABSOLUTE ) );
        
        removeFreeSpaceFromPlot();
        
        // Fixed bounds keep the y axis from rescaling as samples arrive.
        micDataPlot.setRangeBoundaries(-MIC_DATA_RANGE, MIC_DATA_RANGE, BoundaryMode.FIXED);
        
        (new Timer()).schedule(new TimerTask() {
			@Override
			public void run()
			{
				// Runs once, 150 ms after onCreate, on the Timer's background thread. It attaches
				// the series with green, red and blue lines, fills the plot with zeros, and
				// requests RECORD_AUDIO if it is not yet granted.
				micDataPlot.addSeries(micDataSeries, new LineAndPointFormatter(Color.rgb(0, 200, 0), 0, 0, null));
				micDataPlot.addSeries(micDataSeriesLie, new LineAndPointFormatter(Color.rgb(200, 0, 0), 0, 0, null));
				micDataPlot.addSeries(micDataSeriesNeutral, new LineAndPointFormatter(Color.rgb(0, 0, 200), 0, 0, null));
				
				cleanPlot();
				
				if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
				{
					requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_PERMISSION_REQUEST);
				}
			}
		}, 150l);
    }


    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a denial of this activity's own request closes the screen; an empty result array is
		// ignored.
		if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST  &&  grantResults.length > 0)
		{
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				Toast.makeText(this, R.string.audio_permission_fail, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}



	@Override
    public void onBackPressed()
    {
    	// Back always stops the LED timer and the recorder first.
    	if (ledsTimer != null)
		{
			ledsTimer.cancel();
			ledsTimer = null;
		}
    	micRecorder.stopRecording();
		
		// With a result showing, Back opens the reset panel instead of leaving. Otherwise it
		// follows the same ad rule as the panel's exit button, calling super.onBackPressed where
		// that button calls finish.
		if (resultBck.getVisibility() == View.VISIBLE)
		{
			resetDialog.setVisibility(View.VISIBLE);
		}
		else
		{
			
			boolean doVoiceFinishAd = true;
			try	{ doVoiceFinishAd = Boolean.parseBoolean( AppBrain.getSettings().get("doVoiceFinishAd", "true") ); }
			catch (Exception e) {}
			
			if (doVoiceFinishAd)
			{
				InterstitialAd mInterstitialAd = Helpers.getInterstitialAd(MicTestActivity.this);
				  
		    	if (mInterstitialAd == null  ||  ! Helpers.maybeShowInterstitial(MicTestActivity.this, mInterstitialAd, new Runnable() { @Override public void run() { finish(); } }))
		    	{
		    		super.onBackPressed();
		    	}
			}
			else
			{
				super.onBackPressed();
			}
		}
	}
	

	/**
	 * Returns the screen to its pre-test state and reads a new DetectionOutcome through
	 * Helpers.getNextOutcome for the next test.
	 */
	private void resetState()
    {
    	for (ImageView led : micLeds) {
			led.setImageResource(R.drawable.led_inactive_grey);
		}
    	
    	if (resultView.getAnimation() != null)
		{
			// The listener is detached before clearing, so the cleared animation no longer reports
			// to it.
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
		
		// Re-enables the button that stopping a recording disabled.
		startRecordingButton.setEnabled(true);
		startRecordingButton.setClickable(true);
    	
    	startRecordingButton.setImageResource(R.drawable.mic_button_selector);
    	
    	cleanPlot();
    	amplitudeBar.setProgress(0);
    	speechStatusText.setText(R.string.click_to_start);
    	outcome = Helpers.getNextOutcome( PreferenceManager.getDefaultSharedPreferences(this) );
    }
    
    private void cleanPlot()
    {
    	// Loops on micDataSeries alone, relying on the three series having equal length.
    	while (micDataSeries.size() > 0)
    	{
    		micDataSeries.removeFirst();
    		micDataSeriesLie.removeFirst();
    		micDataSeriesNeutral.removeFirst();
    	}
    		
    	// Appends 193 zeros and then drops one, leaving 192 points. That matches the SAMPLES_SIZE
    	// window kept in onNewSample.
    	for (int i=0; i<=SAMPLES_SIZE; i++)
    	{
    		micDataSeries.addLast(null, 0d);
    		micDataSeriesLie.addLast(null, 0d);
    		micDataSeriesNeutral.addLast(null, 0d);
    	}
    		
    	micDataSeries.removeFirst();
		micDataSeriesLie.removeFirst();
		micDataSeriesNeutral.removeFirst();
		
    	micDataPlot.postInvalidate();
    }
    
    /**
     * Makes the graph widget fill the whole plot from the top-left corner with no margins,
     * padding, labels, title, legend, grid colours, backgrounds or border, so only the three lines
     * are drawn.
     */
    private void removeFreeSpaceFromPlot()
    {
        Widget gw = micDataPlot.getGraphWidget();
        
		float margins = 0f;

		gw.setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL));
        gw.position(0, XLayoutStyle.ABSOLUTE_FROM_LEFT,
        		0, YLayoutStyle.ABSOLUTE_FROM_TOP);
        
        micDataPlot.setPlotMargins(0, 0, 0, 0);
        micDataPlot.setPlotPadding(margins, margins, margins, margins);
        
        micDataPlot.setDomainLabelWidget(null);
        micDataPlot.setRangeLabelWidget(null);
        
        micDataPlot.setBackgroundPaint(null);
        micDataPlot.getGraphWidget().setBackgroundPaint(null);
        micDataPlot.getGraphWidget().setGridBackgroundPaint(null);
        micDataPlot.setBorderPaint(null);
        
        micDataPlot.getGraphWidget().setDomainLabelWidth(0);
        micDataPlot.getGraphWidget().setRangeLabelWidth(0);
        
        micDataPlot.getGraphWidget().setDomainLabelPaint(null);
        micDataPlot.getGraphWidget().setDomainOriginLabelPaint(null);
        micDataPlot.getGraphWidget().setRangeLabelPaint(null);
        micDataPlot.getGraphWidget().setRangeOriginLabelPaint(null);
        
        micDataPlot.getGraphWidget().setDomainOriginLinePaint(null);
        micDataPlot.getGraphWidget().setRangeOriginLinePaint(null);
        
        micDataPlot.getLayoutManager().remove(micDataPlot.getTitleWidget());
        // Colour 0 is fully transparent, which hides the grid lines while leaving them in place.
        micDataPlot.getGraphWidget().getDomainGridLinePaint().setColor(0);
        micDataPlot.getGraphWidget().getRangeGridLinePaint().setColor(0);
        micDataPlot.getGraphWidget().getRangeSubGridLinePaint().setColor(0);
		micDataPlot.getLayoutManager().remove(micDataPlot.getLegendWidget());
        micDataPlot.getLayoutManager().remove(micDataPlot.getDomainLabelWidget());
        micDataPlot.getLayoutManager().remove(micDataPlot.getRangeLabelWidget());

        micDataPlot.getGraphWidget().setCursorPosition(-1, -1);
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

		// Both timers are cancelled so that none of their tasks runs after the activity is gone.
		if (ledsTimer != null) ledsTimer.cancel();
		if (scanVibrate != null) scanVibrate.cancel();

		super.onDestroy();

		micRecorder.stopRecording();
    }

	/**
	 * Accessors for the outcome that startScanning passes to Helpers.animateResult.
	 */
	public DetectionOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(DetectionOutcome outcome) {
		this.outcome = outcome;
	}

    private void startScanning()
    {
    	// The beam is shown for one sweep and hidden again in onAnimationEnd.
    	scanningBeam.setVisibility(View.VISIBLE);
    	System.out.println("leftBeam - VISIBLE");
    	
    	// Moves the beam right by the plot's current pixel width, linearly and once, over 2500 ms;
    	// with fillAfter false it does not stay at the end position.
    	TranslateAnimation anim = new TranslateAnimation(0.0f, micDataPlot.getWidth(), 0.0f, 0.0f);
    	anim.setDuration(SCAN_ANIM_DURATION);
    	anim.setInterpolator(new LinearInterpolator());
    	anim.setFillAfter(false);
    	anim.setRepeatCount(0);
    	anim.setAnimationListener(new Animation.AnimationListener() {

    		@Override
    		public void onAnimationStart(Animation animation) {

    		}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// At the end of the sweep, the result for the preselected outcome is shown,
				// Helpers.shiftOutcomes updates the preferences, and the vibration pulses stop.
				scanningBeam.setVisibility(View.GONE);
				
				startRecordingButton.setEnabled(false);
				
				Helpers.animateResult(MicTestActivity.this, outcome.getOutcome());
		
		        
				Helpers.shiftOutcomes( PreferenceManager.getDefaultSharedPreferences(MicTestActivity.this) );
				
				
				if(scanVibrate != null)
				{
					scanVibrate.cancel();
					scanVibrate = null;
				}
			}
        });
    	scanningBeam.startAnimation(anim);

    	// short vibration pulses while the beam sweeps across the plot
    	scanVibrate = new Timer(true);
    	// The first pulse comes at 490 ms and then every 490 ms, each a single 50 ms vibration.
    	// Over the 2500 ms sweep that gives about five pulses, at 490, 980, 1470, 1960 and 2450
    	// ms, before onAnimationEnd cancels the timer.
    	scanVibrate.schedule(new TimerTask() {
			@Override
			public void run()
			{
				((Vibrator) MicTestActivity.this.getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] {0, 50}, -1);
			}
		}, 490l, 490l);
    }
}
