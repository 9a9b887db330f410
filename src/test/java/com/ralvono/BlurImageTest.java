/*
 * Builds a 20 by 20 image, black on the left half and white on the right. It blurs the image at
 * radius 3, checks the pixels at the edge and far from it, checks that the input is unchanged, and
 * checks the width of a half-scale blur.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvono.utils.BlurImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode poster's blur: a real blur of the pixels, the input left untouched. */
@RunWith(RobolectricTestRunner.class)
public class BlurImageTest {

    @Test
    public void blursAcrossAnEdgeAndScales() {
        Bitmap poster = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 20; y++) poster.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);

        Bitmap blurred = BlurImage.fastblur(poster, 1, 3);
        // The window at x=10 covers x=7..13: 3 black and 4 white pixels, so red is 4*255/7 = 145.
        // At x=9 the window holds 3 white pixels, giving 109.
        int edge = Color.red(blurred.getPixel(10, 5));
        assertTrue(edge > 0 && edge < 255 && Color.red(blurred.getPixel(9, 5)) < edge);
        assertEquals(Color.BLACK, blurred.getPixel(2, 5));
        assertEquals(Color.WHITE, blurred.getPixel(17, 5));
        assertEquals(Color.WHITE, poster.getPixel(10, 5));

        // round(20 * 0.5) = 10.
        assertEquals(10, BlurImage.fastblur(poster, 0.5f, 2).getWidth());
    }
}
