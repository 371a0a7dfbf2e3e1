package com.sf.sp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils {

    /**
     * Drawable id of a position's image, named pos_<id>; 0 when there is none.
     */
    public static int getPositionImageResId(Context context, int positionId) {
        return context.getResources().getIdentifier("pos_" + positionId, "drawable", context.getPackageName());
    }

    /**
     * True when a network is up.
     *
     * @param connectedOnly true to accept only a connected network, false to accept one still
     *            connecting too
     * @param networkType a ConnectivityManager.TYPE_ to require, or null for any
     */
    public static boolean interneton(Context context, boolean connectedOnly, Integer networkType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (networkType == null) ? cm.getActiveNetworkInfo() : cm.getNetworkInfo(networkType);
        if (info == null) {
            return false;
        }
        return connectedOnly ? info.isConnected() : info.isConnectedOrConnecting();
    }
}
