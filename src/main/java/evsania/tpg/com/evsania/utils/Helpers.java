/*
 * Static helpers for a result-reveal screen: view animations, bitmap decoding and tinting, banner
 * and interstitial ads, outcome selection from preferences, and sound playback. animateResult
 * chains three animations and ends by playing a clip from getOutcomeSound through playSound.
 * pendingAdRequest is shared state: requestInterstitialAd passes it to the interstitial load as
 * the callback and stamps its request time, and getInterstitialAd takes its ad and starts a new
 * load once it reports a timeout. maybeShowInterstitial then shows that ad or falls back to
 * AppBrain, counting misses in skippedAds. getNextOutcome reads a cyclic index from preferences,
 * and shiftOutcomes advances it.
 */
package evsania.tpg.com.evsania.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import evsania.tpg.com.evsania.R;
import evsania.tpg.com.evsania.SettingsActivity;
import evsania.tpg.com.evsania.utils.DetectionOutcome.DetectionOutcomeEnum;

public final class Helpers
{
    /**
     * Duration in milliseconds of the final grow and fade in animateResult; the first stripe scale
     * runs 100 ms shorter, so it takes 1400 ms.
     */
    private static final long TEXT_GROW_ANIM_TIME     = 1500L;
    /**
     * Milliseconds added to the time stored under NO_ADS_INTERVAL_PREF; requestInterstitialAd
     * loads nothing until that moment has passed.
     */
    public static final long NO_ADS_INTERVAL = 70000L;
    /**
     * When the key is absent it reads as 0, so the ban ends 70000 ms after the epoch and has
     * always expired.
     */
    public static final String NO_ADS_INTERVAL_PREF = "noAdsIntervalPref";

    /**
     * Selects the source region used by filterBitmap: Complete draws the whole image unscaled, and
     * the other values take a quarter or the centre and stretch it over the full output.
     */
    public enum BitmapSliceEnum
    {
        Complete,
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight,
        Centered
    }

    /**
     * requestInterstitialAd stamps requestTime on this object and hands it to the load call as the
     * callback; getInterstitialAd takes its ad and resets it.
     */
    public static PendingAdRequest pendingAdRequest = new PendingAdRequest();

    private static boolean        requestingPermissions = false;
    private static Activity       activity                 = null;
    private static ProgressBar    progressBar            = null;
    private static Bitmap         bitmap = null;
    private static String         text = null;
    /**
     * Counts the times maybeShowInterstitial's -1 mode showed nothing. Once it reaches
     * ADS_SKIP_INTERVAL, a loaded ad is shown whatever the random draw gives, and the count goes
     * back to 0.
     */
    private static int            skippedAds = 0;
    private static final int      ADS_SKIP_INTERVAL = 3;
    /**
     * Sets the minimum decoded dimension in loadImage: 150 when true, 400 otherwise.
     */
    public static boolean         isLowDpi = false;

    /**
     * Returns true only on the first call for a key. It tests whether the key is present, not its
     * value, so an entry of any type counts as already seen. commit writes synchronously, so a
     * second call made straight after this one sees the key.
     */
    public static boolean checkIfFirstTime(SharedPreferences prefs, String key)
    {
        if (prefs.contains(key))
        {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
        return true;
    }

    /**
     * Runs in three stages, each started from the previous stage's onAnimationEnd. First,
     * result_bck grows vertically from its centre line. Next, result_text blinks. Last, the text
     * is hidden while result_image fades and scales in, and an outcome sound starts. Any outcome
     * other than Truth or Lie gets the inconclusive image and sound.
     */
    public static void animateResult(final Activity activity, final DetectionOutcomeEnum outcome)
    {
        final View fade = activity.findViewById(R.id.result_bck);

        final ImageView resultImage = activity.findViewById(R.id.result_image);

        if (outcome == DetectionOutcomeEnum.Truth)
        {
            resultImage.setImageResource(R.drawable.res_truth);
        }
        else if (outcome == DetectionOutcomeEnum.Lie)
        {
            resultImage.setImageResource(R.drawable.res_lie);
        }
        else
        {
            resultImage.setImageResource(R.drawable.res_inconclusive);
        }

        // X stays at 1 while Y goes from 0 to 1 around a pivot at half the view's own height, so
        // the stripe opens outward from its middle line.
        final Animation scaleAnimation = new ScaleAnimation(
                1.f, 1.f,
                0.f, 1.f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimation.setInterpolator(new DecelerateInterpolator(1.f));
        scaleAnimation.setDuration(TEXT_GROW_ANIM_TIME - 100);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                final View resultText = activity.findViewById(R.id.result_text);

                final Animation blink = AnimationUtils.loadAnimation(activity, R.anim.anim_blink);
                // A repeat count of 5 makes the blink run six times before its end listener fires.
                blink.setRepeatCount(5);
                blink.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The text is hidden before the image is shown so the two never overlap.
                        resultText.setVisibility(View.GONE);

                        // The set runs the fade and the scale together over the same 1500 ms, so
                        // the image grows from its centre while it becomes opaque.
                        final AnimationSet animationSet = new AnimationSet(true);
                        final Animation fadeAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
                        fadeAnimation.setInterpolator(new DecelerateInterpolator(1.f));
                        fadeAnimation.setDuration(TEXT_GROW_ANIM_TIME);
                        fadeAnimation.setFillAfter(true);
                        fadeAnimation.setRepeatCount(0);

                        final Animation animScaleAnimation = new ScaleAnimation(
                                0.f, 1.f,
                                0.f, 1.f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);

                        animScaleAnimation.setInterpolator(new DecelerateInterpolator(1.f));
                        animScaleAnimation.setDuration(TEXT_GROW_ANIM_TIME);
                        animScaleAnimation.setFillAfter(true);
                        animScaleAnimation.setRepeatCount(0);

                        animationSet.addAnimation(fadeAnimation);
                        animationSet.addAnimation(animScaleAnimation);

                        resultImage.setVisibility(View.VISIBLE);
                        resultImage.setAnimation(animationSet);
                        resultImage.startAnimation(animationSet);

                        // The clip is picked at random for the outcome each time, so repeated
                        // reveals of the same outcome can sound different.
                        playSound(activity, getOutcomeSound(outcome));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });

                resultText.setAnimation(blink);
                resultText.setVisibility(View.VISIBLE);
                resultText.startAnimation(blink);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        fade.setVisibility(View.VISIBLE);
        fade.setAnimation(scaleAnimation);
        fade.startAnimation(scaleAnimation);


    }

    /**
     * Fades the view in over 1500 ms and keeps it for 5000 ms. It then fades the view out over
     * 1500 ms and leaves it INVISIBLE. A tap skips the wait and fades out in 500 ms. Each call
     * creates its own Timer, so messages shown one after another do not share a schedule.
     */
    public static void showAnimatedMessage(final Activity activity, final int id)
    {
        final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.f, 1.f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(1500);
        fadeInAnimation.setRepeatCount(0);

        final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.f, 0.f);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(1500);
        fadeOutAnimation.setRepeatCount(0);

        final Timer pauseTimer = new Timer();

        final View messageLayout = activity.findViewById(id);
        messageLayout.setVisibility(View.VISIBLE);
        messageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // clearAnimation stops a fade-in that is still running, and cancelling the timer
                // drops the pending automatic fade-out. The shortened fade-out is the same object
                // as the automatic one, so its listener still hides the view.
                v.clearAnimation();
                pauseTimer.cancel();
                fadeOutAnimation.setDuration(500);
                v.startAnimation(fadeOutAnimation);
            }
        });

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                try
                {
                    // TimerTask runs on the timer's own thread, so the fade-out is posted to the
                    // UI thread, where views must be changed.
                    pauseTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    messageLayout.startAnimation(fadeOutAnimation);
                                }
                            });
                            // The timer's thread ends after its one task.
                            pauseTimer.cancel();
                        }
                    }, 5000);
                }
                catch (IllegalStateException e)
                {
                    // timer already cancelled by a click
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // INVISIBLE keeps the view's layout space. Clearing the animation removes the
                // filled end state, so the next call starts from an untransformed view.
                messageLayout.setVisibility(View.INVISIBLE);
                messageLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        messageLayout.startAnimation(fadeInAnimation);
    }

    /**
     * Appends a timestamp, the stack trace and two blank lines to stackDump.txt at the root of
     * external storage, keeping earlier dumps. Any Throwable raised while opening or writing is
     * caught and only printed, so callers never see an error from here.
     */
    public static void saveStackToFile(Throwable e)
    {
        try
        {
            FileOutputStream fsOut = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + "stackDump.txt", true);

            PrintStream printStream = new PrintStream(fsOut, true);

            printStream.println("Time: " + new Date(System.currentTimeMillis()).toLocaleString());
            e.printStackTrace(printStream);
            printStream.println("");
            printStream.println("");

            printStream.flush();
            printStream.close();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Returns true when any network whose type name is WIFI or MOBILE, compared
     * case-insensitively, reports itself connected. Networks of other types do not count, even
     * when connected.
     */
    public static boolean haveNetworkConnection(Context context)
    {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()){
                    haveConnectedMobile = true;
                }
            }
        }

        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Holds a fixed scale on the view by running a 1 ms ScaleAnimation whose start and end values
     * are equal, with fill-after, so the transform stays drawn afterwards. It changes only
     * drawing, not layout bounds. Starting another animation on the view replaces this one, so
     * using fixScaleXY, fixOffsetXY or fixRotate on the same view keeps only the last.
     */
    public static void fixScaleXY(Activity activity, int id, float scaleX, float scaleY)
    {
        View messageLayout = activity.findViewById(id);
        Animation scaleAnim = new ScaleAnimation(scaleX, scaleX, scaleY, scaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnim.setDuration(1);
        scaleAnim.setFillEnabled(true);
        scaleAnim.setFillAfter(true);
        messageLayout.startAnimation(scaleAnim);
    }

    /**
     * The offsets are absolute pixels, because this TranslateAnimation constructor uses absolute
     * deltas from the view's own position.
     */
    public static void fixOffsetXY(Activity activity, int id, float offsetX, float offsetY)
    {
        View messageLayout = activity.findViewById(id);
        Animation offsetAnim = new TranslateAnimation(0, offsetX, 0, offsetY);

        offsetAnim.setDuration(1);
        offsetAnim.setFillEnabled(true);
        offsetAnim.setFillAfter(true);
        messageLayout.startAnimation(offsetAnim);
    }

    /**
     * Rotates by angle degrees around the view's centre, using the same instant, filled animation
     * as fixScaleXY.
     */
    public static void fixRotate(Activity activity, int id, float angle)
    {
        View messageLayout = activity.findViewById(id);
        Animation rotateAnim = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(1);
        rotateAnim.setFillEnabled(true);
        rotateAnim.setFillAfter(true);
        messageLayout.startAnimation(rotateAnim);
    }

    /**
     * The first pass decodes bounds only, so no pixel memory is allocated, and the width and
     * height go to getSampling. If the file cannot be opened, the method returns options with
     * inSampleSize 8, so the later decode is still shrunk strongly. try-with-resources closes the
     * stream on both paths.
     */
    public static BitmapFactory.Options getOptimalBitmapOptions(String path, int maxSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (FileInputStream fin =  new FileInputStream(path))
        {
            BitmapFactory.decodeStream(fin, null, options);

            return getSampling(options.outWidth, options.outHeight, maxSize);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();

        options2.inSampleSize = 8;
        return options2;
    }

    /**
     * Any exception, such as the NullPointerException a null path raises in the File constructor,
     * yields false.
     */
    public static boolean fileExists(String filePath)
    {
        try
        {
            return new File(filePath).exists();
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    /**
     * Same bounds-only pass as the path variant, reading a drawable resource instead. This variant
     * has no fallback branch.
     */
    public static BitmapFactory.Options getOptimalBitmapOptions(Resources res, int resId, int maxSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(res, resId, options);

        return getSampling(options.outWidth, options.outHeight, maxSize);
    }

    /**
     * Halves both dimensions while both halves stay at or above maxDim, adding 1 to sampleSize
     * each round. Example with 4000x3000 and maxDim 400: the first round gives 2000 and 1500, so
     * sampleSize is 2; the second gives 1000 and 750, so it is 3; the third stops because 375 is
     * below 400. The result is 3. BitmapFactory rounds sample sizes down to a power of two when
     * decoding.
     */
    private static BitmapFactory.Options getSampling(int sizeW, int sizeH, int maxDim)
    {
        int sampleSize = 1;

        // Width is halved inside the condition itself, and height only in the body, so the height
        // check tests the next half before committing it.
        while ((sizeW = sizeW / 2) >= maxDim && (sizeH / 2) >= maxDim)
        {
            sizeH = sizeH / 2;
            sampleSize++;
        }

        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inSampleSize = sampleSize;

        return result;
    }

    /**
     * Reads the raw resource one byte at a time into memory, then converts it with the platform
     * default charset. It returns null if a read fails.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            return null;
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Initialises AppBrain first, then returns null when the layout has no view with adId, before
     * any ad configuration. The request configuration is set globally through MobileAds, so it
     * also applies to interstitial requests made later in the process. The banner request carries
     * a fixed keyword list.
     */
    public static AdView InitAds(Activity activity, int adId)
    {
        AppBrain.init(activity);

        AdView adView = activity.findViewById(adId);

        if (adView == null) return null;

        // Devices in this list receive test ads instead of live ones.
        List<String> testDeviceIds = new ArrayList<String>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("74F6209B54BF8F87F32BEB4086ABDBBA");
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("16AF73C3D8CB87F83F0A175A79ECA231");

        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addKeyword("joke");
        adRequestBuilder.addKeyword("game");
        adRequestBuilder.addKeyword("fun");
        adRequestBuilder.addKeyword("party");
        adRequestBuilder.addKeyword("dating");
        adRequestBuilder.addKeyword("prank");
        adRequestBuilder.addKeyword("entertainment");

        // Start loading the ad in the background.
        adView.loadAd(adRequestBuilder.build());
        return adView;
    }


    /**
     * Hands out the ad loaded into pendingAdRequest and resets the request, so a single load is
     * returned by one call. A new load starts only when pendingAdRequest reports a timeout. The
     * method returns null when nothing has loaded yet, and maybeShowInterstitial then uses
     * AppBrain instead.
     */
    public static com.google.android.gms.ads.interstitial.InterstitialAd getInterstitialAd(Context context)
    {
       com.google.android.gms.ads.interstitial.InterstitialAd ad = null;

        if (pendingAdRequest.ad != null)
        {
            ad = pendingAdRequest.ad;
            pendingAdRequest.reset();
        }

        if (pendingAdRequest.isTimeouted())
        {
            requestInterstitialAd(context);
        }

        return ad;
    }

    /**
     * Returns early while the current time is before the stored time plus NO_ADS_INTERVAL. For
     * example, with 1,000,000 ms stored, nothing loads before 1,070,000. Keywords come from
     * AppBrain's remote setting "keywords", separated by semicolons, with a built-in list used
     * when the setting is missing or empty.
     */
    private static void requestInterstitialAd(Context context)
    {
        AppBrain.init(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long banTime = (sp.getLong( NO_ADS_INTERVAL_PREF, 0) + NO_ADS_INTERVAL);

        if (banTime > System.currentTimeMillis())
        {
            // still pending no ads...
            return ;
        }

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        String keywords = AppBrain.getSettings().get("keywords");

        if (keywords == null || keywords.isEmpty())
        {
            keywords = "love;heart;relationship;game;dating;entertainment";
        }

        if (keywords != null)
        {
            // Entries are trimmed and blank ones are dropped, so " love; ;game" adds only "love"
            // and "game".
            String[] arr = keywords.split(";");

            if (arr != null && arr.length > 0)
            {
                for (String s : arr)
                {
                    if (!s.trim().isEmpty())
                    {
                        adRequestBuilder.addKeyword(s.trim());
                    }
                }
            }
        }

        AdRequest adRequest = adRequestBuilder.build();

        // Load an ad.
        pendingAdRequest.requestTime = System.currentTimeMillis();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(context,
                context.getResources().getString(R.string.full_screen_ad_unit_id), adRequest,
                pendingAdRequest);
    }

    /**
     * Walks the view tree, detaching background callbacks, clearing ImageView content and removing
     * all children of each ViewGroup. Each child is unbound before its parent's removeAllViews,
     * while it can still be reached by index. AdapterView is skipped because its removeAllViews
     * throws UnsupportedOperationException.
     */
    public static void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView)
        {
            ImageView iv = (ImageView) view;
            iv.setImageBitmap(null);
            iv.setImageDrawable(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView<?>))
        {
            ViewGroup viewGroup = ((ViewGroup) view);
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            viewGroup.removeAllViews();
        }
        System.gc();
    }

    /**
     * Converts using the display density; for example, 16 dp at density 2.0 gives 32 px.
     */
    public static float dipToPixels(Context ctx, float dipValue)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, ctx.getResources().getDisplayMetrics());
    }



    /**
     * Draws the view into an RGB_565 bitmap of its current size. There is no alpha channel, so
     * areas the view leaves undrawn stay black. A view with zero width or height, as before
     * layout, makes createBitmap throw. The drawing-cache flag is turned off for the draw and then
     * restored.
     */
    public static Bitmap screenShot(View view)
    {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        boolean cacheDrawing = view.isDrawingCacheEnabled();
        view.setDrawingCacheEnabled(false);
        view.draw(c);
        view.setDrawingCacheEnabled(cacheDrawing);
        return b;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. The result is 0 when the file cannot be
     * read, when the tag is missing (read as -1), and for any other value, mirrored ones included.
     */
    public static float readOrientation(String filePath)
    {
        ExifInterface exif;

        float result = 0;

        try
        {
            exif = new ExifInterface(filePath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return result;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        switch(orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                result = 90.0f;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                result = 180.0f;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                result = 270.0f;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Loads the typeface from the asset path once and applies it to every id that resolves to a
     * TextView. Ids that find no view give null, which fails the instanceof tests and is skipped.
     */
    public static void setFont(Activity activity, int[] ids, String font)
    {
        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), font);

        for (int i=0; i<ids.length; i++)
        {
            View view = activity.findViewById(ids[i]);

            if (view instanceof TextView)
            {
                TextView textView = (TextView)view;
                textView.setTypeface(typeFace);
            }

            else if (view instanceof EditText)
            {
                EditText editText = (EditText)view;
                editText.setTypeface(typeFace);
            }
        }
    }

    /**
     * Decides from AppBrain's remote "InterstitialRate" setting, which defaults to 1 and stays 1
     * when it cannot be parsed. A rate above 0 shows an ad with chance 1 in rate; for rate 4, that
     * is a nextInt(4) draw of 0. A rate of 0 never shows one. A rate of -1 uses a skip counter,
     * and any other negative rate returns false. runnable runs from the ad callbacks on dismissal
     * or failure, never from this method itself, so callers must continue on their own when it
     * returns false.
     */
    public static boolean maybeShowInterstitial(final Activity activity, com.google.android.gms.ads.interstitial.InterstitialAd ad, final Runnable runnable)
    {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                runnable.run();
                super.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                runnable.run();
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }
        };

        InterstitialListener interstitialListener = new InterstitialListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(InterstitialError e) {
                runnable.run();
            }

            @Override
            public void onPresented() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onDismissed(boolean b) {
                runnable.run();
            }
        };


        InterstitialBuilder interstitialBuilder = InterstitialBuilder.create()
                .setListener(interstitialListener);

        int interstitialRate = 1;

        try
        {
            interstitialRate = Integer.parseInt(AppBrain.getSettings().get("InterstitialRate",
                    String.valueOf(interstitialRate)));
        }
        catch (Exception ex)
        {
            // do nothing
        }

        if (interstitialRate > 0)
        {
            Random rand = new Random();

            if (rand.nextInt(interstitialRate) == 0)
            {
                // A preloaded ad is preferred. Without one, the AppBrain builder's show result is
                // returned as is.
                if (ad != null)
                {
                    ad.setFullScreenContentCallback(fullScreenContentCallback);
                    ad.show(activity);
                    return true;

                }
                else
                {
                    return interstitialBuilder.show(activity);
                }
            }
        }

        else if (interstitialRate == 0)
        {
            return false;
        }

        else if (interstitialRate == -1)
        {
            // This branch is entered only for -1, so rate is always ADS_SKIP_INTERVAL here, which
            // is 3.
            int rate =  (interstitialRate <= 0) ? ADS_SKIP_INTERVAL : interstitialRate;

            Random rand = new Random();

            // A loaded ad is shown on a 1-in-3 draw, or once three shows have been skipped. With
            // no loaded ad, control goes to AppBrain even when the skip count is reached.
            if (ad != null && ((rand.nextInt(rate) == 0) || (skippedAds >= ADS_SKIP_INTERVAL)))
            {
                skippedAds = 0;
                ad.setFullScreenContentCallback(fullScreenContentCallback);
                ad.show(activity);
                return true;
            }
            else
            {
                if (!interstitialBuilder.maybeShow(activity))
                {
                    skippedAds++;
                }
                else
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decodes the file downsampled for a minimum dimension of 150 or 400, depending on isLowDpi,
     * then rotates it by the EXIF angle so it displays upright. A null path or a file that fails
     * to decode gives null.
     */
    public static Bitmap loadImage(String path)
    {
        if(path == null)
        {
            return null;
        }

        Bitmap originalImage = BitmapFactory.decodeFile(path, Helpers.getOptimalBitmapOptions(path, Helpers.isLowDpi ? 150 : 400));

        if (originalImage ==  null)
        {
            return null;
        }

        float angle = Helpers.readOrientation(path);

        if (angle !=  0.0f)
        {
            // Getting width & height of the given image.
            int w = originalImage.getWidth();
            int h = originalImage.getHeight();

            Matrix mtx = new Matrix();
            mtx.postRotate(angle);

            // Rotating Bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalImage, 0, 0, w, h, mtx, true);

            // A non-zero rotation makes createBitmap return a separate bitmap, so the original's
            // pixel memory is freed at once and only the rotated copy is returned.
            originalImage.recycle();

            return rotatedBitmap;
        }

        return originalImage;
    }

    /**
     * Only TextViews whose text is longer than 11 characters are changed, so a 12-character label
     * is resized and an 11-character one is not. The new size is 0.415 times getTextSize, passed
     * to setTextSize. Ids that find no view, or views that are not TextViews, are skipped.
     */
    public static void fixFontSize(Activity activity, int[] ids)
    {
        for (int i=0; i<ids.length; i++)
        {
            View view = activity.findViewById(ids[i]);

            if (view instanceof TextView)
            {
                TextView textView = (TextView)view;

                if (textView.getText().toString().length() > 11)
                {
                    textView.setTextSize(textView.getTextSize() * 0.415f);
                }
            }
        }
    }

    /**
     * Decodes the resource, then draws it through a PorterDuff colour filter built from
     * filterColor and mode into a new ARGB_8888 bitmap of the same size. The output is always full
     * size, whichever slice is drawn.
     */
    public static Bitmap filterBitmap(Context context, int originalBmp, int filterColor, PorterDuff.Mode mode, BitmapSliceEnum slice)
    {
        Bitmap originalImage = BitmapFactory.decodeResource(context.getResources(), originalBmp);

        Bitmap updatedBitmap = Bitmap.createBitmap(originalImage.getWidth(),originalImage.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(updatedBitmap);
        Paint paint = new Paint();

        PorterDuffColorFilter filter = new PorterDuffColorFilter(filterColor, mode );
        paint.setColorFilter(filter);

        if (slice == BitmapSliceEnum.Complete)
        {
            // Complete draws the source at the origin without scaling, so it fills the same-sized
            // output exactly.
            canvas.drawBitmap(originalImage, 0, 0, paint);

            return updatedBitmap;
        }

        // sourceRect is the region read from originalImage and destRect is the whole output it is
        // stretched onto. For 200x100, Centered reads (50,25)-(150,75) and scales it
        // to 200x100. TopLeft falls through to the default case.
        Rect destRect   = new Rect(0, 0, updatedBitmap.getWidth(), updatedBitmap.getHeight());
        Rect sourceRect = null;

        switch (slice)
        {
            case TopRight:
                sourceRect = new Rect(originalImage.getWidth() / 2, 0, originalImage.getWidth(), originalImage.getHeight() / 2);
                break;

            case BottomLeft:
                sourceRect = new Rect(0, originalImage.getHeight() / 2, originalImage.getWidth() / 2, originalImage.getHeight());
                break;

            case BottomRight:
                sourceRect = new Rect(originalImage.getWidth() / 2, originalImage.getHeight() / 2, originalImage.getWidth(), originalImage.getHeight());
                break;

            case Centered:
                sourceRect = new Rect(originalImage.getWidth() / 4, originalImage.getHeight() / 4, 3 * originalImage.getWidth() / 4, 3 * originalImage.getHeight() / 4);
                break;
            default:
                sourceRect = new Rect(0, 0, originalImage.getWidth() / 2, originalImage.getHeight() / 2);
        }

        canvas.drawBitmap(originalImage, sourceRect, destRect, paint);

        return updatedBitmap;
    }

    /**
     * Shuffles in place by drawing without replacement from a copy. At step i, an index is chosen
     * among the first n-i remaining entries, and the last remaining entry moves into the chosen
     * slot. For [10,20,30], drawing index 1 gives ar[0]=20 and leaves the remaining entries as 10
     * and 30. An empty array is left unchanged.
     */
    public static void shuffleArray(int[] ar)
    {
        int[] backup = Arrays.copyOf(ar, ar.length);

        Random rnd = new Random();
        for (int i = 0; i < ar.length; i++)
        {
            int index = rnd.nextInt(ar.length - i);

            ar[i] = backup[index];
            backup[index] = backup[ar.length - i - 1];
        }
    }

    /**
     * Builds a three-layer LayerDrawable with the background, secondaryProgress and progress ids,
     * which ProgressBar uses to find the layers it clips by level. The progress layer uses the
     * fromSecondColor and toSecondColor gradient, and the secondary layer uses midProgressFrom and
     * midProgressTo.
     */
    public static void setColours(ProgressBar progressBar,
                                  int fromBgColor, int toBgColor,
                                  int fromSecondColor, int toSecondColor, int progress,
                                  int midProgressFrom, int midProgressTo, int secondaryProgress)
    {
        GradientDrawable m_background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {fromBgColor, toBgColor});
        m_background.setShape(GradientDrawable.RECTANGLE);
        m_background.setCornerRadius(5);
        Drawable background = new ClipDrawable(m_background, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ((ClipDrawable)background).setLevel(10000);

        GradientDrawable m_secondProgress = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                midProgressFrom,
                midProgressTo});
        m_secondProgress.setShape(GradientDrawable.RECTANGLE);
        m_secondProgress.setCornerRadius(5);
        Drawable secondProgress = new ClipDrawable(m_secondProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        GradientDrawable m_progress = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
                {
                        fromSecondColor,
                        toSecondColor
                });
        m_progress.setShape(GradientDrawable.RECTANGLE);
        m_progress.setCornerRadius(5);
        Drawable progressProgress = new ClipDrawable(m_progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable result = new LayerDrawable(new Drawable[] {background, secondProgress, progressProgress });
        ((LayerDrawable)result).setId(0, android.R.id.background);
        ((LayerDrawable)result).setId(1, android.R.id.secondaryProgress);
        ((LayerDrawable)result).setId(2, android.R.id.progress);

        // The old drawable's bounds are copied to the new one so it draws in the same area before
        // the next layout pass.
        Rect bounds = progressBar.getProgressDrawable().getBounds();
        progressBar.setProgressDrawable(result);
        progressBar.getProgressDrawable().setBounds(bounds);

        // ProgressBar ignores a setProgress call that does not change the value, so the progress
        // is first moved to a different value. For a target of 0, it goes to 1 and then back to 0,
        // forcing the new layers to take their clip level.
        if (progress == 0)
        {
            progressBar.setProgress(1);
        }
        else
        {
            progressBar.setProgress(0);
        }

        progressBar.setProgress(progress);

        // Same forced change for the secondary progress.
        if (secondaryProgress == 0)
        {
            progressBar.setSecondaryProgress(1);
        }
        else
        {
            progressBar.setSecondaryProgress(0);
        }
        progressBar.setSecondaryProgress(secondaryProgress);
        progressBar.invalidate();
    }

    /**
     * When prefMode is off, the method flips a coin between Lie and Truth. Otherwise,
     * pref_outcome_index modulo PREF_KEY_COUNT picks the key pref_outcome_<pos>: 0 gives Lie, 1
     * gives Truth, and any other value gives a coin flip. For example, index 7 with a count of 5
     * reads pref_outcome_2. The index is not advanced here; shiftOutcomes does that.
     */
    public static DetectionOutcome getNextOutcome(SharedPreferences prefs)
    {
        if (!prefs.getBoolean("prefMode", false))
        {
            DetectionOutcome outcome;

            if ((new Random()).nextBoolean())
            {
                outcome = DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Lie);
            }
            else
            {
                outcome = DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Truth);
            }

            return outcome;
        }

        int value = prefs.getInt("pref_outcome_index", 0);

        DetectionOutcome defaultOutcome = DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Random);

        int pos = value % SettingsActivity.PREF_KEY_COUNT;

        // A missing key falls back to the toInt value of a Random outcome.
        int option = prefs.getInt("pref_outcome_" + pos, defaultOutcome.toInt());

        if (option == 0)
        {
            return DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Lie);
        }
        else if (option == 1)
        {
            return DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Truth);
        }
        else
        {
            if ((new Random()).nextBoolean())
            {
                return DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Lie);
            }
            else
            {
                return DetectionOutcome.decideOutcome(DetectionOutcomeEnum.Truth);
            }
        }
    }

    /**
     * Advances the cyclic index only in prefMode. With a count of 5, a value of 4 becomes 0 and a
     * value of 2 becomes 3. The value is reduced before adding 1, so a stored value out of range
     * still wraps correctly. apply writes asynchronously, but the new value is visible to the next
     * getNextOutcome at once.
     */
    public static void shiftOutcomes(SharedPreferences prefs)
    {
        if (!prefs.getBoolean("prefMode", false))
        {
            return;
        }

        int value = prefs.getInt("pref_outcome_index", 0);

        int nextValue = (value % SettingsActivity.PREF_KEY_COUNT + 1) % SettingsActivity.PREF_KEY_COUNT;

        prefs.edit().putInt("pref_outcome_index", nextValue).apply();
    }

    /**
     * Clip pools for getOutcomeSound.
     */
    private static final int[] SOUNDS_RESOURCES_TRUTH        = { R.raw.truth1, R.raw.truth2, R.raw.truth3 };
    private static final int[] SOUNDS_RESOURCES_LIE          = { R.raw.lie0, R.raw.lie1, R.raw.lie2, R.raw.lie3 };
    private static final int[] SOUNDS_RESOURCES_INCONCLUSIVE = { R.raw.inconclusive1 };

    /**
     * An id of -1 means no sound, and the method returns without creating a player. Each call
     * creates its own MediaPlayer and releases it when playback completes. If start throws one of
     * the caught exceptions, the player is released at once and the error is printed.
     */
    public static void playSound(Context context, final int id)
    {
        // no sound
        if (id == -1)
        {
            return;
        }


        final MediaPlayer mp = MediaPlayer.create(context, id);
        try
        {
            mp.start();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer player)
                {
                    try
                    {
                        player.release();
                    }
                    catch (Exception ex)
                    {

                    }
                }
            });
        }
        catch (IllegalArgumentException | SecurityException | IllegalStateException e)
        {
            if (mp != null)
            {
                try
                {
                    mp.release();
                }
                catch (Exception ex)
                {

                }
            }

            e.printStackTrace();
        }
    }

    /**
     * Picks a clip uniformly from the pool for the outcome. The inconclusive pool has one entry,
     * so that clip is always returned for any outcome other than Truth or Lie.
     */
    public static int getOutcomeSound(DetectionOutcomeEnum outcome)
    {
        int result;

        Random rand = new Random();

        if (outcome == DetectionOutcomeEnum.Truth)
        {
            result = SOUNDS_RESOURCES_TRUTH[rand.nextInt(SOUNDS_RESOURCES_TRUTH.length)];
        }
        else if (outcome == DetectionOutcomeEnum.Lie)
        {
            result = SOUNDS_RESOURCES_LIE[rand.nextInt(SOUNDS_RESOURCES_LIE.length)];
        }
        else
        {
            result = SOUNDS_RESOURCES_INCONCLUSIVE[rand.nextInt(SOUNDS_RESOURCES_INCONCLUSIVE.length)];
        }

        return result;
    }
}
