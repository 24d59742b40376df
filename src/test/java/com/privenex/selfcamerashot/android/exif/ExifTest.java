/*
 * Builds small JPEGs, some with a hand-made EXIF segment, and checks that the package's EXIF
 * reader turns orientation tag values into rotation degrees. A tag value of 1 gives 0, and a JPEG
 * without the tag gives -1.
 */
package com.privenex.selfcamerashot.android.exif;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExifTest {

    /** A JPEG with an APP1 segment holding only the orientation tag (big-endian TIFF) after SOI. */
    static byte[] jpegWithOrientation(int orientation) throws Exception {
        // Encodes an 8x8 black RGB image so the test has a valid JPEG body to splice the segment
        // into.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // Orientation 0 returns the encoder's output untouched, so the reader finds no orientation
        // tag at all.
        if (orientation == 0) return plain;
        // The length 34 counts its own two bytes plus 6 for "Exif\0\0", 8 for the TIFF header, 2
        // for the entry count, 12 for the entry and 4 for the next-IFD offset. The entry is tag
        // 0x0112 (orientation), type 3 (SHORT), count 1. In big-endian order the short fills the
        // first two bytes of the four-byte value field, so its low byte carries the orientation.
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, // TIFF header, IFD0 at 8
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, // one SHORT entry
                0, 0, 0, 0}; // no next IFD
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the SOI marker, so the EXIF segment is placed directly after it
        // and before the encoder's own segments.
        out.write(plain, 0, 2);
        out.write(app1);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    static int orientationOf(byte[] jpeg) throws Exception {
        // Parses the raw bytes with the package's ExifInterface, then lets Exif.getOrientation
        // convert the tags into the degrees the assertions compare.
        ExifInterface exif = new ExifInterface();
        exif.readExif(jpeg);
        return Exif.getOrientation(exif);
    }

    @Test
    public void orientationDegreesFromJpeg() throws Exception {
        // EXIF values 6, 3 and 8 are the standard rotate-90, rotate-180 and rotate-270
        // orientations, and 1 is the normal one.
        assertEquals(90, orientationOf(jpegWithOrientation(6)));
        assertEquals(180, orientationOf(jpegWithOrientation(3)));
        assertEquals(270, orientationOf(jpegWithOrientation(8)));
        assertEquals(0, orientationOf(jpegWithOrientation(1)));
        // No EXIF orientation: FxModule keeps its own rotation.
        assertEquals(-1, orientationOf(jpegWithOrientation(0)));
    }
}
