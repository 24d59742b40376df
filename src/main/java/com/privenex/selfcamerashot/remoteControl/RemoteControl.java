/*
 * Adds nothing to FlavoredRemoteControl and only passes the context to its constructor.
 */
package com.privenex.selfcamerashot.remoteControl;

import android.content.Context;

public class RemoteControl extends FlavoredRemoteControl {
    public static String TAG = RemoteControl.class.getSimpleName();


    public RemoteControl(Context context){
        super(context);

    }


}
