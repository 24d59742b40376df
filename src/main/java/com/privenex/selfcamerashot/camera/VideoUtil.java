/*
 * Matches video sizes to CamcorderProfile entries for a numeric camera id and picks a default
 * recording size from the capabilities. Qualities are tried from 2160P down to QCIF, then HIGH and
 * LOW, and the first profile whose frame is exactly the size wins.
 */
package com.privenex.selfcamerashot.camera;

import android.media.CamcorderProfile;

import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;

import java.util.Collections;
import java.util.List;

/**
 * Recording profiles for video sizes.
 */
public class VideoUtil {
    public static String TAG = VideoUtil.class.getSimpleName();

    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW};

    /** The camera's recording profile with exactly this frame size, or null. */
    public static CamcorderProfile getProfileForSize(String camId, Size size) {
        // camId must parse as an int. A parse failure or any exception from the profile lookup is
        // logged and gives null.
        try {
            int id = Integer.parseInt(camId);
            for (int quality : QUALITIES) {
                // hasProfile is checked first, so get() is only asked for qualities that exist.
                if (!CamcorderProfile.hasProfile(id, quality)) continue;
                CamcorderProfile profile = CamcorderProfile.get(id, quality);
                if (profile != null && profile.videoFrameWidth == size.width()
                        && profile.videoFrameHeight == size.height()) {
                    return profile;
                }
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return null;
    }

    /** The largest video size that has a recording profile, else the largest one. */
    public static Size getDefaultVideoSize(CameraCapabilities caps) {
        List<Size> sizes = caps.getSupportedVideoSizes();
        // With no supported video sizes there is no default.
        if (sizes.isEmpty()) return null;
        // Sorted with CamUtil.SizeDescComparator, so the first size that has a profile is the one
        // picked.
        Collections.sort(sizes, new CamUtil.SizeDescComparator());
        for (Size s : sizes) {
            if (getProfileForSize(caps.getCameraId(), s) != null) return s;
        }
        // No size has a profile, so the first one after sorting is used.
        return sizes.get(0);
    }
}
