package com.zenlavan.chiyun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cropped icons live in the app's files dir, one PNG per key: the account name for the account
 * icon, the DSN for a device icon.
 */
public class AccountPhotoUtils {
    private static final String PHOTO_DIR = "photos";

    /**
     * The file URI where the cropped icon for key is (or will be) kept. The file may not exist.
     */
    public static Uri generateTempCroppedImageUri(Context context, String key) {
        File dir = new File(context.getFilesDir(), PHOTO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return Uri.fromFile(new File(dir, key + "_cropped.png"));
    }

    /**
     * Decodes the image at a file or content URI; throws FileNotFoundException when it cannot be
     * opened, returns null when it holds no image.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LogUtil.e("getBitmapFromUri close: " + e);
            }
        }
    }

    public static void deleteTempCroppedImageUri(Context context, String key) {
        File file = new File(generateTempCroppedImageUri(context, key).getPath());
        if (file.exists() && !file.delete()) {
            LogUtil.e("delete photo failed: " + file);
        }
        // A device's picture may also be held in memory
        DeviceBitmapCache.getInstance(context).remove(key);
    }
}
