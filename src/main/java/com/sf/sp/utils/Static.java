/*
 * Collects app-wide constants (preference keys, intent extra keys, menu ids and a ratings update
 * period) and small helpers that close the tagged dialog fragment, read the default shared
 * preferences and read the app's version code.
 */
package com.sf.sp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public final class Static {
	private static final String TAG="Static";
	
	/**
	 * Milliseconds between ratings updates.
	 */
	public static final int TIME_RATINGS_UPDATE_PERIOD=172800000;
	public static int alternateDbVersion;
	
	public static final String PREF_COMMENTRULESAGREED="agreedWithCommentRules";
	
	public static final int MENU_COMPOSE_COMMENT = 1;
	public static final int MENU_REFRESH_LIST = 2;
	public static final int MENU_SORTING=3;
	public static final int MENU_SORTING_LATEST=31;
	public static final int MENU_SORTING_VOTES=32;
	/**
	 * Timestamp of the last ratings update.
	 */
	public static final String PREFS_LASTRATINGUPDATE = "lastRatingUpdate";
	public static final String PREFS_LAST_ACCESS_TIME = "lastAccessTime";
	public static final String STATE_QUERYOPTIONS = "queryOptions";
	public static final String DIALOG_IDENTIFIER = "dialog";
	public static final String PREFS_USER_NAME = "user_name";
	public static final String KEY_EXTRAS_POSITIONS = "positions";
	public static final String KEY_EXTRAS_POSITION_INDEX = "positionIndex";
	public static final String KEY_EXTRAS_POSITION_ID = "positionId";
	public static final String DEV_IMAGE_FILE_NAME = "position_dev";
	/**
	 * Removes the fragment tagged DIALOG_IDENTIFIER if one is found, then commits; the transaction
	 * goes onto the back stack whether or not anything was removed.
	 */
	public static void closeDialog(FragmentManager fManager) {
    	FragmentTransaction ft = fManager.beginTransaction();
        Fragment prev = fManager.findFragmentByTag(Static.DIALOG_IDENTIFIER);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
	}
	/**
	 * Returns the default shared preferences file, the one PreferenceManager-based settings
	 * screens write to.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns versionCode for the app's own package, or 0 if the package manager cannot find that
	 * package.
	 */
	public final static int getAppPackageVersion(Context mContext){
		int result;
        try {
			result = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Could not get package version");
			result=0;
		}
        return result;
	}

}
