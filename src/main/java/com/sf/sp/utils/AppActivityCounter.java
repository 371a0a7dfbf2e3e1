/*
 * Decides whether the app must lock when it is entered again: exit stores the current time in
 * shared preferences, and enter compares the time since that exit with a timeout read from
 * resources.
 */
package com.sf.sp.utils;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.sf.sp.R;

public final class AppActivityCounter {
	private static final String TAG = "AppActivityCounter";
	
	/**
	 * True only if locking is enabled and more than lockTimeMs has passed since the stored exit;
	 * with no stored exit the time reads as 0, so the gap is currentTime itself.
	 */
	public static boolean enter(SharedPreferences prefs, Resources res, long currentTime){
		return isLockEnabled(prefs, res) && (currentTime - getLastExited(prefs, res))>getLockTimeout(res);
	}
	
	public static void exit(SharedPreferences prefs, Resources res, long currentTime){
		Log.d(TAG, "Updating last accessed to :"+currentTime);
		SharedPreferences.Editor settingsEditor=prefs.edit();
		settingsEditor.putLong(res.getString(R.string.prefLastAccess),currentTime);
		settingsEditor.commit();
	}
	
	private static long getLastExited(SharedPreferences prefs, Resources res){
		return prefs.getLong(res.getString(R.string.prefLastAccess),0);
	}
	
	private static int getLockTimeout(Resources res){
		return res.getInteger(R.integer.lockTimeMs);
	}
	
	private static boolean isLockEnabled(SharedPreferences prefs,
			Resources res) {
		return prefs.getBoolean(
				res.getString(R.string.lockingEnabled), false);
	}
}
