package com.sf.sp.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

/**
 * Puts drawables into image views: the key is the drawable's id as text, decoded down to about
 * the loader's size and kept in its ImageCache.
 */
public class ImageLoader {
    private final Context mContext;
    private final int mImageSize;
    private ImageCache mImageCache;

    public ImageLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    /**
     * The cache lives as long as this loader.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void loadImage(String key, ImageView imageView) {
        Bitmap bitmap = (mImageCache != null) ? mImageCache.getBitmap(key) : null;
        if (bitmap == null) {
            bitmap = decodeScaled(Integer.parseInt(key));
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmap(key, bitmap);
            }
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Doubles the sample size while the image stays at least the loader's size on both sides.
     */
    private Bitmap decodeScaled(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resId, options);
        int sampleSize = 1;
        while (mImageSize > 0 && options.outWidth / (sampleSize * 2) >= mImageSize && options.outHeight / (sampleSize * 2) >= mImageSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(mContext.getResources(), resId, options);
    }
}
