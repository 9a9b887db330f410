package com.ralvono.utils;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the pixels within radius, first along the rows, then
 * along the columns. Pixels past an edge count as the edge pixel.
 */
public class BlurImage {

    /**
     * Returns a new bitmap, the input scaled by scale and blurred over radius pixels. The input is
     * left untouched.
     */
    public static Bitmap fastblur(Bitmap bitmap, float scale, int radius) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap blurred = Bitmap.createScaledBitmap(bitmap, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        blurred.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            blurLine(pixels, y * width, 1, width, radius);
        }
        for (int x = 0; x < width; x++) {
            blurLine(pixels, x, width, height, radius);
        }
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static void blurLine(int[] pixels, int start, int step, int length, int radius) {
        int[] line = new int[length];
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        int window = 2 * radius + 1;
        long[] sums = new long[4];
        for (int i = -radius; i <= radius; i++) {
            addPixel(sums, line[clamp(i, length)], 1);
        }
        for (int i = 0; i < length; i++) {
            int pixel = 0;
            for (int channel = 0; channel < 4; channel++) {
                pixel |= (int) (sums[channel] / window) << (channel * 8);
            }
            pixels[start + i * step] = pixel;
            addPixel(sums, line[clamp(i + radius + 1, length)], 1);
            addPixel(sums, line[clamp(i - radius, length)], -1);
        }
    }

    private static void addPixel(long[] sums, int pixel, int sign) {
        for (int channel = 0; channel < 4; channel++) {
            sums[channel] += sign * ((pixel >>> (channel * 8)) & 0xFF);
        }
    }

    private static int clamp(int index, int length) {
        return Math.min(Math.max(index, 0), length - 1);
    }
}
