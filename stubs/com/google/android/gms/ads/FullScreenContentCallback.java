package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' full-screen ad callback; each event does nothing by default.
 */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
