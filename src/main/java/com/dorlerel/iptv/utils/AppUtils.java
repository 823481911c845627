/*
 * Static helpers: an ad cadence counter and three intents that open a mail chooser, the app's
 * store page and a share chooser.
 */
package com.dorlerel.iptv.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorlerel.iptv.R;

public final class AppUtils {

    /**
     * Lives for the process, so the count restarts at zero after each launch.
     */
    private static int playCount = 0;

    private AppUtils() {
    }

    /**
     * True on every third internal play.
     */
    public static boolean shouldShowAd() {
        // Increments before testing, so calls 1 and 2 give false and call 3 true, then calls 6, 9
        // and so on.
        return ++playCount % 3 == 0;
    }

    private static String storePage(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static void contact(Context context) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps and leaves the
        // recipient empty.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(i, "Enviar e-mail"));
    }

    public static void rateApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage(context))));
    }

    public static void shareApp(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " " + storePage(context));
        context.startActivity(Intent.createChooser(i, "Compartilhar"));
    }
}
