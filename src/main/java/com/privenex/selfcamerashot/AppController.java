/*
 * Contract through which UI and helper code reach the activity-owned services and sensors, the
 * current UI, the shared background thread and the sound player, without depending on the activity
 * class. Callers can also post work to the UI thread or ask for the whole UI to be rebuilt.
 */
package com.privenex.selfcamerashot;

import android.os.HandlerThread;

import com.privenex.selfcamerashot.ad.AdHelper;
import com.privenex.selfcamerashot.ad.AdHouse;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.gallery.GalleryController;
import com.privenex.selfcamerashot.media.SoundClips;
import com.privenex.selfcamerashot.ui.AppUi;
import com.privenex.selfcamerashot.utils.OrientationManager;
import com.privenex.selfcamerashot.utils.location.LocationManager;
import com.privenex.selfcamerashot.utils.motion.MotionManager;

public interface AppController {

   MotionManager getMotionManager();
   OrientationManager getOrientationManager();
   LocationManager getLocationManager();
   ICameraController getCameraController();
   GalleryController getGalleryController();
   AdHouse adHouse();
   AdHelper adHelper();
   AppUi getAppUi();
   void runOnUiThread(Runnable runnable);
   HandlerThread getBackgroundThread();
   void reloadUi();
   SoundClips.Player getSoundManager();
}
