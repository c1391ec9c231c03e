package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' entry point: it keeps the configuration that requests would use.
 */
public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
