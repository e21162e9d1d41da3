/*
 * Checks BitmapHelper's scale, median filter and flip on small ARGB_8888 bitmaps, reading results
 * back row by row through pixels(). A successful call recycles its input and returns a mutable
 * bitmap. Every helper answers null to null, recycled or zero-sized input, and to a missing asset.
 */
package com.xiao.hardware.a30.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.xiao.hardware.a30.PhoneSupport;

import org.junit.Test;

public class BitmapHelperTest extends PhoneSupport {
    /**
     * Row-major, so the first row is red, green, blue and the second is white, black, yellow; the
     * expected arrays below use the same order.
     */
    private static final int[] PIXELS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW};

    /** A 3x2 bitmap of six colours, row by row. */
    private static Bitmap sample() {
        return Bitmap.createBitmap(PIXELS, 3, 2, Bitmap.Config.ARGB_8888);
    }

    /**
     * The stride equals the width, so pixel (x, y) lands at index y * width + x.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void scaleAndFilteringKeepTheirSizesRecycleTheInputAndRefuseUnusableInput() {
        Bitmap input = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // One uniform colour, so any pixel of the scaled result, here the centre, must keep it
        // whatever interpolation is used.
        input.eraseColor(Color.rgb(200, 100, 50));
        Bitmap scaled = BitmapHelper.scale(input, 1280, 960);
        assertTrue(input.isRecycled() && scaled.isMutable());
        assertEquals("1280x960", scaled.getWidth() + "x" + scaled.getHeight());
        assertEquals(Color.rgb(200, 100, 50), scaled.getPixel(640, 480));
        input = sample();
        Bitmap filtered = BitmapHelper.filtering(input);
        assertTrue(input.isRecycled() && filtered.isMutable());
        // Worked red channel for the top-left pixel: the clamped neighbourhood is red, red, green
        // twice, then white, white, black. That gives six 255s and three 0s, so the median is 255.
        // Green and blue come out 0 the same way, so the pixel stays red.
        assertEquals(3, filtered.getWidth());
        // Each channel takes the median of its 3x3 neighbourhood, edges repeated.
        assertArrayEquals(new int[]{Color.RED, Color.BLACK, Color.BLACK, Color.YELLOW, Color.YELLOW, Color.GREEN}, pixels(filtered));

        Bitmap usable = sample();
        // A zero target width is refused before the input is touched, so the bitmap is still
        // usable after this call.
        assertNull(BitmapHelper.scale(usable, 0, 960));
        assertNull(BitmapHelper.scale(null, 10, 10));
        assertFalse(usable.isRecycled());
        // Once recycled, the same bitmap is refused by scale, filtering and flip alike.
        usable.recycle();
        assertNull(BitmapHelper.scale(usable, 10, 10));
        assertNull(BitmapHelper.filtering(usable));
        assertNull(BitmapHelper.filtering(null));
        assertNull(BitmapHelper.flip(usable, 0));
        assertNull(BitmapHelper.flip(null, 0));
        assertNull(BitmapHelper.getAssetsBitmap("missing.png"));
    }

    @Test
    public void flipMovesPixelsAsCoreFlip() {
        Bitmap input = sample();
        // Code 0 swaps the rows and keeps each row's order.
        Bitmap aroundX = BitmapHelper.flip(input, 0);
        assertTrue(input.isRecycled());
        int r = Color.RED, g = Color.GREEN, b = Color.BLUE, w = Color.WHITE, k = Color.BLACK, y = Color.YELLOW;
        assertArrayEquals(new int[]{w, k, y, r, g, b}, pixels(aroundX));
        // Code 1 reverses each row in place, and -1 does both, which turns the image half a turn.
        assertArrayEquals(new int[]{b, g, r, y, k, w}, pixels(BitmapHelper.flip(sample(), 1)));
        assertArrayEquals(new int[]{y, k, w, b, g, r}, pixels(BitmapHelper.flip(sample(), -1)));
    }
}
