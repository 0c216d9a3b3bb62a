package com.zenlavan.chiyun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device icons, as AccountIconActivity saves them (AccountPhotoUtils' file for the DSN), scaled
 * to the asked size and kept in memory. remove() drops a device's entries once a new icon is
 * saved.
 */
public class DeviceBitmapCache {
    private static final int MAX_ENTRIES = 32;
    private static DeviceBitmapCache sInstance;

    private final Context mContext;
    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_ENTRIES);

    private DeviceBitmapCache(Context context) {
        mContext = context;
    }

    public static synchronized DeviceBitmapCache getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DeviceBitmapCache(appContext);
        }
        return sInstance;
    }

    /**
     * The device's icon scaled to width x height, or null when it has none.
     */
    public synchronized Bitmap get(String dsn, int width, int height) {
        String key = dsn + "@" + width + "x" + height;
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null) {
            Bitmap source;
            try {
                source = AccountPhotoUtils.getBitmapFromUri(mContext,
                        AccountPhotoUtils.generateTempCroppedImageUri(mContext, dsn));
            } catch (FileNotFoundException e) {
                return null;
            }
            if (source == null) {
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(source, width, height, true);
            mCache.put(key, bitmap);
        }
        return bitmap;
    }

    public synchronized void remove(String dsn) {
        List<String> keys = new ArrayList<>(mCache.snapshot().keySet());
        for (String key : keys) {
            if (key.startsWith(dsn + "@")) {
                mCache.remove(key);
            }
        }
    }
}
