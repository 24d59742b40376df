/*
 * Checks CamUtil's orientation arithmetic and its default picture and preview size choices against
 * capabilities set by hand. Partway through, the test turns Robolectric's default display, so the
 * expectations before and after the turn differ.
 */
package com.privenex.selfcamerashot.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import com.privenex.selfcamerashot.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CamUtilTest {

    private static CameraCapabilities caps(boolean front, int sensor) {
        // Writes facing and sensor orientation straight into a capabilities object for camera id
        // "0", leaving every other field at its default.
        CameraCapabilities c = new CameraCapabilities("0");
        c.mFacingFront = front;
        c.mSensorOrientation = sensor;
        return c;
    }

    @Test
    public void orientationsFollowSensorDisplayAndFacing() {
        CameraCapabilities back = caps(false, 90);
        CameraCapabilities front = caps(true, 270);
        // With the display unrotated, both a back sensor at 90 and a front sensor at 270 are
        // expected to give a preview orientation of 90.
        assertEquals(90, CamUtil.getPreviewOrientation(back));
        assertEquals(90, CamUtil.getPreviewOrientation(front));
        // Dimensions swap while the preview is turned 90, and they no longer swap once it is 0
        // (see below).
        assertTrue(CamUtil.needSwapDimensions(back));
        // Device turned 90 degrees: the back camera adds, the front one subtracts.
        assertEquals(180, CamUtil.getJpegOrientation(back, 90));
        assertEquals(180, CamUtil.getJpegOrientation(front, 90));
        assertEquals(0, CamUtil.getJpegOrientation(front, 270));
        // A device orientation of -1 leaves the sensor's own 90 as the JPEG orientation.
        assertEquals(90, CamUtil.getJpegOrientation(back, -1));

        // Turning the default display by 90 makes both preview orientations 0, so the later calls
        // in this test see a rotated display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, CamUtil.getPreviewOrientation(back));
        assertEquals(0, CamUtil.getPreviewOrientation(front));
        assertFalse(CamUtil.needSwapDimensions(back));
    }

    @Test
    public void defaultSizesFollowPictureRatioAndView() {
        CameraCapabilities c = caps(false, 90);
        // The larger photo size, 4000x3000, is expected as the default picture size, which sets
        // the 4:3 ratio used for the previews below.
        c.mPhotoSizes = Arrays.asList(new Size(1920, 1080), new Size(4000, 3000));
        c.mPreviewSizes = Arrays.asList(new Size(1920, 1080), new Size(1440, 1080), new Size(960, 720),
                new Size(640, 480));
        assertEquals(new Size(4000, 3000), CamUtil.getDefaultPictureSize(c));
        // 4:3 as the picture, short side nearest the view's.
        assertEquals(new Size(1440, 1080), CamUtil.getDefaultPreviewSize(c, new Size(1080, 1920)));
        // The third size argument changes the expected pick to 960x720.
        assertEquals(new Size(960, 720), CamUtil.getDefaultPreviewSize(c, new Size(1080, 1920), new Size(1000, 1000)));
        // Before layout the display's size stands in for the view's.
        assertEquals(new Size(640, 480), CamUtil.getDefaultPreviewSize(c, new Size(0, 0)));
        // No size with the picture's ratio: the nearest of any ratio.
        c.mPreviewSizes = Arrays.asList(new Size(1920, 1080), new Size(1280, 720));
        // Neither 16:9 size is 4:3. 1920x1080 wins because its short side of 1080 equals the
        // view's.
        assertEquals(new Size(1920, 1080), CamUtil.getDefaultPreviewSize(c, new Size(1080, 1920)));
    }
}
