// Stand-in for the ads SDK's InterstitialAd: there is no ad server here, so it never loads and
// show() does nothing (see README).
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Fixed false, unlike the SDK, which returns true once an ad loads.
        return false;
    }

    public void show() {
    }
}
