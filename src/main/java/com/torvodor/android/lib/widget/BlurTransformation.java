package com.torvodor.android.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image with a box blur of the given radius, run twice
 * (rows, then columns) in plain Java.
 */
public class BlurTransformation implements Transformation {

    private final int mRadius;

    public BlurTransformation(Context context, int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The two int arrays take 8 bytes per pixel, e.g. 8 MB for a 1000x1000 image.
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each pass blurs along rows and writes the result transposed, so the second pass blurs
        // the columns and turns the image back.
        blurRows(pixels, buffer, width, height, mRadius);
        blurRows(buffer, pixels, height, width, mRadius);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        // The source is recycled because a new bitmap is returned, as Picasso requires.
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        // The key includes the radius, so cached blurs of different radii stay apart.
        return "blur(" + mRadius + ")";
    }

    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        // Radius 2 gives a window of 5 pixels; each channel is averaged by integer division.
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Positions beyond the row repeat the edge pixel; this first sum covers the window
                // centred on x = 0.
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                // >>> keeps alpha unsigned; a signed shift would make alpha above 127 negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // The index x * height + y writes the row transposed.
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // The window slides one pixel: the pixel entering at x + radius + 1 is added and
                // the one at x - radius is dropped, both clamped to the row.
                int pIn = in[row + Math.min(x + radius + 1, width - 1)];
                int pOut = in[row + Math.max(x - radius, 0)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
