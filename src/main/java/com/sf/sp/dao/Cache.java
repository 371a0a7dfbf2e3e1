package com.sf.sp.dao;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps files it can make again: shared images and the image disk cache.
 */
public final class Cache {

    /**
     * The external cache folder, so other apps can read a shared file; the internal one when no
     * external storage is mounted.
     */
    public static String getCacheDirPath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }
}
