/*
 * Holds four host strings, two placement names and two static helpers: a connectivity check and a
 * one-button message dialog.
 */
package com.bravirix.instadownloader.extra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

/**
 * The site markers a link is matched by, the ad placement names and the shared network helpers.
 */
public class Constant {
    public static final String URL_Instagram_History = "instagram.com";
    public static final String URL_Musically = "musical.ly";
    public static final String URL_Twitter = "twitter.com";
    public static final String URL_BigoLive = "bigo.tv";

    public static final String fb_Native = "native_home";
    public static final String fb_Interstitial = "interstitial_home";

    /**
     * True only when there is an active network and it reports itself connected; with no active
     * network at all it returns false instead of failing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The OK button has no listener, so tapping it only dismisses the dialog.
     */
    public static void error_dialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
