/*
 * Holds the app's two permission groups and forwards checks and requests to EasyPermissions.
 */
package com.privenex.selfcamerashot.permission;

import android.Manifest;
import android.content.Context;

/** The app's permission groups and their requests. */
public class PermissionUtil {
    public static String TAG = PermissionUtil.class.getSimpleName();

    public static final String[] MAIN_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * PermissionCallbacks compares against this exact array by reference, so location requests
     * must pass this constant and not a copy.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    /**
     * The permissions asked for are those inside callbacks, not chosen by this method, so callers
     * must build callbacks with MAIN_PERMISSIONS.
     */
    public static void requestMainPermissions(Context context, PermissionCallbacks callbacks) {
        EasyPermissions.requestPermissions(callbacks);
    }

    public static void requestLocationPermissions(Context context, PermissionCallbacks callbacks) {
        EasyPermissions.requestPermissions(callbacks);
    }
}
