/*
 * Checks and requests Android runtime permissions for the fragment held by a PermissionCallbacks,
 * and routes the results back to it. requestPermissions either asks the system directly or first
 * shows the rationale dialog. The fragment must pass the system's answer to
 * onRequestPermissionsResult, which splits it into granted and denied lists for each callbacks
 * object with a matching request code.
 */
package com.privenex.selfcamerashot.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runtime permission requests through a fragment, with a rationale dialog and result dispatch. */
public class EasyPermissions {
    public static String TAG = EasyPermissions.class.getSimpleName();

    /**
     * True only if every permission is granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Asks for the callbacks' permissions through its fragment. When the system wants a rationale
     * first, it is shown in a dialog; declining it counts as a denial.
     */
    public static void requestPermissions(final PermissionCallbacks callbacks) {
        // A fragment that is not added cannot request permissions or show the dialog, so the
        // request is dropped without any callback.
        if (!callbacks.mFragment.isAdded()) {
            LogHelper.log(TAG, "fragment not added, request " + callbacks.mRequestCode + " dropped");
            return;
        }
        boolean showRationale = false;
        // The rationale is shown if any one permission needs it, and the dialog then covers the
        // whole group.
        for (String perm : callbacks.mPermissions) {
            showRationale |= callbacks.mFragment.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            callbacks.mFragment.requestPermissions(callbacks.mPermissions, callbacks.mRequestCode);
            return;
        }
        // Not cancelable, so the user must press one of the two buttons, and a callback always
        // follows.
        new AlertDialog.Builder(callbacks.mFragment.getActivity())
                .setMessage(callbacks.mRationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.mFragment.requestPermissions(callbacks.mPermissions, callbacks.mRequestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reports every permission of the group as denied, without
                        // asking the system.
                        callbacks.onPermissionsDenied(callbacks.mRequestCode, Arrays.asList(callbacks.mPermissions));
                    }
                })
                .show();
    }

    /** Hands the result to each callbacks object made for this request code. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionCallbacks... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel arrays; empty ones, as after an interrupted
        // request, lead to no callbacks at all.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
            else denied.add(permissions[i]);
        }
        for (PermissionCallbacks receiver : receivers) {
            // Null receivers and receivers with another request code are skipped.
            if (receiver == null || receiver.mRequestCode != requestCode) continue;
            // Granted is reported before denied; a partial result gives one receiver both calls.
            if (!granted.isEmpty()) receiver.onPermissionsGranted(requestCode, granted);
            if (!denied.isEmpty()) receiver.onPermissionsDenied(requestCode, denied);
        }
    }
}
