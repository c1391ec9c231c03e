package com.appbrain;

import android.app.Activity;

/**
 * Stand-in for the AppBrain SDK's interstitial builder. With no ad network there is no ad to
 * show, so both show calls answer false.
 */
public class InterstitialBuilder {
    private InterstitialListener listener;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean show(Activity activity) {
        return false;
    }

    public boolean maybeShow(Activity activity) {
        return false;
    }
}
