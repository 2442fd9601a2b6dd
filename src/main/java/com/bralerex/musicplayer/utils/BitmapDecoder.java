/*
 * Decodes image bytes into a Bitmap scaled down toward a requested size. It reads the dimensions
 * first, then decodes with a sample factor.
 */
package com.bralerex.musicplayer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        final int picHeight = options.outHeight;
        final int picWidth = options.outWidth;
        int inSampleSize = 1;
        // The factor is the smaller of the rounded height and width ratios. For 1000x600 against
        // 200x200, width gives 5 and height 3, so 3 is used.
        if (picHeight > reqHeight || picWidth > reqWidth) {
            int heightSample = Math.round((float) picHeight / (float) reqHeight);
            int widthSample = Math.round((float) picWidth / (float) reqWidth);
            inSampleSize = heightSample < widthSample ? heightSample : widthSample;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(byte[] pictureData, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
        } catch (Exception e) {
            // Null input or any exception thrown while decoding gives null.
            return null;
        }
        return bm;
    }
}
