// Stand-in for the phone's Bitmap pixel buffers under Robolectric: see README.
package standin.graphics;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An ARGB_8888 bitmap whose byte buffers hold each pixel as the bytes R, G, B, A, as in an
 * Android bitmap's memory, where Robolectric's own reads them as big-endian ARGB ints. The
 * buffer's position moves past the bytes copied, as on Android. Other buffers and configs are left
 * to Robolectric. Listed in robolectric.properties.
 */
@Implements(Bitmap.class)
public class ShadowRgbaBitmap extends ShadowLegacyBitmap {

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (!(src instanceof ByteBuffer) || getConfig() != Bitmap.Config.ARGB_8888) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer bytes = (ByteBuffer) src;
        int[] pixels = new int[getWidth() * getHeight()];
        if (bytes.remaining() < pixels.length * 4) {
            throw new RuntimeException("Buffer not large enough for pixels");
        }
        for (int i = 0; i < pixels.length; i++) {
            int red = bytes.get() & 0xFF;
            int green = bytes.get() & 0xFF;
            int blue = bytes.get() & 0xFF;
            pixels[i] = (bytes.get() & 0xFF) << 24 | red << 16 | green << 8 | blue;
        }
        setPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
    }

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (!(dst instanceof ByteBuffer) || getConfig() != Bitmap.Config.ARGB_8888) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        int[] pixels = new int[getWidth() * getHeight()];
        getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        for (int argb : pixels) {
            ((ByteBuffer) dst).put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
    }
}
