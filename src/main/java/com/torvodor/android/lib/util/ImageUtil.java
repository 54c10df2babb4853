package com.torvodor.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, rotates, scales and compresses images for the profile picture.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * Decodes the image at the uri, or returns null when it cannot be read.
     */
    public static Bitmap getBitmap(Context context, Uri uri) {
        try {
            // A missing file raises FileNotFoundException, an IOException, so it is caught below.
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                // decodeStream returns null when the data is not an image it can read.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The EXIF orientation (ExifInterface.ORIENTATION_*) of the image at the uri, or
     * ORIENTATION_NORMAL when it has none or cannot be read.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                ExifInterface exif = new ExifInterface(in);
                return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Turns the bitmap upright for the given EXIF orientation. Other orientations return the
     * bitmap as it is.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int orientation) {
        int degrees;
        // Only pure rotations are handled; mirrored orientations fall to default and are returned
        // unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap is returned and the input is left as it is; filter true smooths the rotated
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap to maxWidth pixels wide, keeping its aspect ratio.
     */
    public static Bitmap scaleImage(Bitmap bitmap, int maxWidth) {
        // The float cast avoids integer truncation before the division: 4000x3000 at maxWidth 1000
        // gives 750. An image narrower than maxWidth is enlarged.
        int height = Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
    }

    /**
     * Writes the bitmap in the given format and quality to a file of that name in the cache
     * directory and returns the file, or null when it cannot be written.
     */
    public static File compressImage(Context context, String filename, Bitmap bitmap,
                                     Bitmap.CompressFormat format, int quality) {
        // An existing cache file of the same name is overwritten.
        File file = new File(context.getCacheDir(), filename);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // quality runs from 0 to 100 and is ignored for PNG.
                bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

}
