/*
 * Provides bitmap scaling and edge cropping through one shared, stateless instance. The volatile
 * field plus a second null check inside the lock let only one instance be created across threads.
 * Scaling uses unfiltered createScaledBitmap.
 */
package com.cyvivel.talkingbaby.ScaleAndCrop;

import android.graphics.Bitmap;

public class ScaleAndCropImage {

    private static volatile ScaleAndCropImage instance = null;

    public static ScaleAndCropImage getInstance() {
        if (instance == null) {
            synchronized (ScaleAndCropImage.class) {
                if (instance == null) {
                    instance = new ScaleAndCropImage();
                }
            }
        }

        return instance;
    }

    private ScaleAndCropImage() {

    }

    /**
     * Removes l, t, r and b pixels from the edges. If the cuts reach or pass the bitmap's size,
     * createBitmap throws an IllegalArgumentException.
     */
    public Bitmap crop(Bitmap bm, int l, int t, int r, int b) {
        return Bitmap.createBitmap(bm, l, t, bm.getWidth() - l - r, bm.getHeight() - t - b);
    }

    public Bitmap scale(Bitmap bm, int x, int y) {
        return Bitmap.createScaledBitmap(bm, x, y, false);
    }

    public Bitmap scaleAndCrop(Bitmap bm, int x, int y, int l, int t, int r, int b) {
        Bitmap res = Bitmap.createScaledBitmap(bm, x, y, false);
        return crop(res, l, t, r, b);
    }

    /**
     * Scales first, so the cuts are in scaled pixels. The float fields are cast to int, which
     * drops any fraction.
     */
    public Bitmap scaleAndCrop(Bitmap bm, ScaleAndCropParams aParams) {
        Bitmap res = Bitmap.createScaledBitmap(bm, (int)aParams.scaleX, (int)aParams.scaleY, false);
        return crop(res, (int)aParams.cutLeft, (int)aParams.cutTop, (int)aParams.cutRight, (int)aParams.cutBottom);
    }

    /**
     * Crops before scaling, the reverse order of scaleAndCrop, so the cuts here are in source
     * pixels.
     */
    public Bitmap cropAndScale(Bitmap bm, int l, int t, int r, int b, int x, int y) {
        return Bitmap.createScaledBitmap(crop(bm, l, t, r, b), x, y, false);
    }
}
