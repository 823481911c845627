// Stand-in for the ads SDK's AdSize: there is no ad server here (see README).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * BANNER here carries no size, unlike the SDK's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
