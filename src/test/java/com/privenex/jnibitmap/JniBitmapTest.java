package com.privenex.jnibitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JniBitmapTest {

    static int rgb(int r, int g, int b) {
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** A 4x2 preview frame, halved in width, turned 90 degrees and, for the front camera, mirrored. */
    @Test
    public void nv21FrameIsScaledRotatedAndMirrored() {
        byte[] nv21 = {10, 20, 30, 40, 50, 60, 70, 80, // Y
                (byte) 128, (byte) 128, (byte) 255, (byte) 128}; // V,U of the left block (grey), of the right block (red)
        JniBitmap back = new JniBitmap(nv21, 4, 2, 2, 2, 90, false);
        assertEquals(2, back.getWidth());
        assertEquals(2, back.getHeight());
        assertEquals(rgb(50, 50, 50), back.getPixel(0, 0));
        assertEquals(rgb(10, 10, 10), back.getPixel(1, 0));
        assertEquals(rgb(248, 0, 70), back.getPixel(0, 1));
        assertEquals(rgb(208, 0, 30), back.getPixel(1, 1));

        JniBitmap front = new JniBitmap(nv21, 4, 2, 2, 2, 90, true);
        assertEquals(rgb(10, 10, 10), front.getPixel(0, 0));
        assertEquals(rgb(248, 0, 70), front.getPixel(1, 1));

        JniBitmap copy = front.clone();
        front.freeBitmap();
        assertEquals(rgb(208, 0, 30), copy.getPixel(0, 1));
    }

    /** A 32x16 JPEG, red left and blue right, scaled to 16x8 and turned by -90 (= 270) degrees. */
    @Test
    public void jpegIsDecodedScaledAndRotated() throws Exception {
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 32; x++) img.setRGB(x, y, x < 16 ? 0xff0000 : 0x0000ff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);

        JniBitmap bmp = new JniBitmap(out.toByteArray(), JniBitmap.Format.JPEG, 16, 8, -90, false);
        assertEquals(8, bmp.getWidth());
        assertEquals(16, bmp.getHeight());
        // Turned counter-clockwise, the red left half ends at the bottom.
        assertClose(Color.BLUE, bmp.getPixel(4, 3));
        assertClose(Color.RED, bmp.getPixel(4, 12));
        assertClose(Color.RED, bmp.getBitmap().getPixel(4, 12));
    }

    static void assertClose(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            int d = Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff));
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d < 48);
        }
    }
}
