/*
 * Keeps decoded bitmaps in an LruCache bounded by bytes, and mirrors each added bitmap to a file
 * named by its key in the disk folder. getBitmap checks memory first, then decodes the file and
 * puts the result back into memory. addBitmap writes both levels, then deletes files by age until
 * the folder fits diskCacheSize.
 */
package com.sf.sp.utils.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.sf.sp.dao.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level bitmap cache: memory first, then files in a folder of the cache directory.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    /**
     * Settings of one cache; the unique name is the folder of its files.
     */
    public static class ImageCacheParams {
        public File diskCacheDir;
        /**
         * Both limits are in bytes: 4 MiB for memory and 10 MiB for disk. sizeOf returns byte
         * counts and trimDiskCache sums file lengths.
         */
        public int memCacheSize = 1024 * 1024 * 4;
        public int diskCacheSize = 1024 * 1024 * 10;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(Cache.getCacheDirPath(context), uniqueName);
        }

        /**
         * Sizes the memory cache as a share of the app's memory class, 0.1f being a tenth.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // Example: percent 0.25f with a memory class of 32 gives 0.25 * 32 * 1024 * 1024 =
            // 8388608 bytes. Call this before building the ImageCache, because the constructor
            // reads memCacheSize only once.
            memCacheSize = Math.round(percent * memoryClass * 1024 * 1024);
        }
    }

    private final ImageCacheParams mParams;
    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(ImageCacheParams params) {
        mParams = params;
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        mParams.diskCacheDir.mkdirs();
    }

    /**
     * The cached bitmap, or null when neither level holds it.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            // The key is used as the file name, so it must be a valid single file name.
            File file = new File(mParams.diskCacheDir, key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                // decodeFile gives null for a file it cannot read; the caller then gets null and
                // nothing is put into memory.
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void addBitmap(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
        File file = new File(mParams.diskCacheDir, key);
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(mParams.compressFormat, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + file, e);
        }
        trimDiskCache();
    }

    /**
     * Deletes the oldest files until the folder fits diskCacheSize.
     */
    private void trimDiskCache() {
        File[] files = mParams.diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorts by oldest modification time first, so the loop deletes the least recently
                // written files.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: with a 10 MiB limit and files of 4, 4 and 5 MiB from oldest to newest, the
        // total of 13 MiB drops to 9 MiB after the first file is deleted, and the loop stops.
        for (int i = 0; i < files.length && total > mParams.diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
