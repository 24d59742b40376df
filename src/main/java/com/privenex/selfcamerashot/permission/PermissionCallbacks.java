package com.privenex.selfcamerashot.permission;

import android.support.v4.app.Fragment;

import com.privenex.selfcamerashot.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

import java.util.List;

/** One permission request of a fragment (permissions, request code, rationale) and its outcome. */
public class PermissionCallbacks {
    public static String TAG = PermissionCallbacks.class.getSimpleName();

    final Fragment mFragment;
    final String[] mPermissions;
    final int mRequestCode;
    final String mRationale;

    public PermissionCallbacks(Fragment fragment, String[] permissions, int requestCode, String rationale) {
        mFragment = fragment;
        mPermissions = permissions;
        mRequestCode = requestCode;
        mRationale = rationale;
    }

    /** Location recording, which the user turned on to ask for them, starts once all location permissions are granted. */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LogHelper.log(TAG, "granted " + requestCode + " " + perms);
        if (mPermissions == PermissionUtil.LOCATION_PERMISSIONS && perms.size() == mPermissions.length) {
            App.getSettings().setEnableLocationRecording(true);
        }
    }

    /** Tells the user why the permissions are needed. */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LogHelper.log(TAG, "denied " + requestCode + " " + perms);
        if (mFragment.getContext() != null) {
            MsgHelper.toastLong(mFragment.getContext(), mRationale);
        }
    }
}
