package evsania.tpg.com.evsania.utils;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class PendingAdRequest extends InterstitialAdLoadCallback {
    public InterstitialAd ad = null;
    private final long AD_REQUEST_TIMEOUT = 5000;
    /**
     * Helpers sets this when a load starts. Until then it is backdated by the timeout so that
     * isTimeouted is true as soon as the clock moves on.
     */
    long requestTime = Math.min(System.currentTimeMillis(),
        System.currentTimeMillis()-AD_REQUEST_TIMEOUT);

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        super.onAdLoaded(interstitialAd);
        // The loaded ad is kept for the caller. A failed load leaves ad as null.
        ad = interstitialAd;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
    }

    public boolean isTimeouted()
    {
        return System.currentTimeMillis() - requestTime > AD_REQUEST_TIMEOUT;
    }

    /**
     * Clears the ad and backdates the request time again, so a new request may start immediately.
     */
    public void reset()
    {
        ad = null;
        requestTime = Math.min(System.currentTimeMillis(),
            System.currentTimeMillis()-AD_REQUEST_TIMEOUT);
    }
}
