/*
 * Runs a Camera2Controller with its view, preview and photo plugins against two cameras registered
 * in Robolectric's camera manager, then checks the requests the controller sends and the data it
 * gives back. startModule wires everything in the order a photo module uses and alternates the
 * main looper with the camera thread until the work settles. The app, module, viewport, motion and
 * orientation objects are small inline implementations held in fields, so each test can read what
 * the controller left there: mMotionListeners holds the focus managers that are listening, and
 * mPicture and mFrameList hold captured output. Each test picks a stored camera id or sets
 * mAutoStart or mFrames before calling startModule.
 */
package com.privenex.selfcamerashot.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.ad.AdHelper;
import com.privenex.selfcamerashot.ad.AdHouse;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.selfcamerashot.camera.plugins.IPhotoPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.camera.ui.GraphicOverlay;
import com.privenex.selfcamerashot.camera.ui.ICameraViewPort;
import com.privenex.selfcamerashot.camera.ui.IViewPort;
import com.privenex.selfcamerashot.gallery.GalleryController;
import com.privenex.selfcamerashot.media.SoundClips;
import com.privenex.selfcamerashot.ui.AppUi;
import com.privenex.selfcamerashot.utils.OrientationManager;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.selfcamerashot.utils.location.LocationManager;
import com.privenex.selfcamerashot.utils.motion.MotionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.hardware.camera2.CameraMetadata.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Camera2ControllerTest {
    /**
     * Background thread handed to the controller through mApp; the tests start it in startModule
     * and quit it in tearDown, and release must leave it running.
     */
    private final HandlerThread mThread = new HandlerThread("camera");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Camera2Controller mController;
    private CameraViewPlugin mView;
    private PreviewPlugin mPreview;
    private PhotoPlugin mPhoto;
    private byte[] mPicture;
    /**
     * Read by mSettingsListener when the controller sets up its parameters, so it only takes
     * effect if set before startModule.
     */
    private boolean mFrames;
    private final List<JniBitmap> mFrameList = new ArrayList<JniBitmap>();

    private boolean mAutoStart = true;
    /** The focus managers that hear motion, held strongly so that none leaves by collection. */
    private final Set<MotionManager.MotionListener> mMotionListeners = new HashSet<MotionManager.MotionListener>();
    /**
     * Keeps listeners in a set, so adding the same focus manager twice counts once; the second
     * test relies on the size of this set.
     */
    private final MotionManager mMotion = new MotionManager() {
        public void addListener(MotionListener listener) { mMotionListeners.add(listener); }
        public void removeListener(MotionListener listener) { mMotionListeners.remove(listener); }
    };
    private final LocationManager mLocation = new LocationManager(mContext);
    /**
     * Always reports CLOCKWISE_90 and drops every listener, so the device orientation used for the
     * JPEG rotation never changes during a test.
     */
    private final OrientationManager mOrientation = new OrientationManager() {
        public void addOnOrientationChangeListener(OnOrientationChangeListener l) {}
        public void removeOnOrientationChangeListener(OnOrientationChangeListener l) {}
        public void removeAllListeners() {}
        public DeviceOrientation getDeviceOrientation() { return DeviceOrientation.CLOCKWISE_90; }
    };
    /**
     * runOnUiThread runs the task at once on the calling thread, so UI work posted from the camera
     * thread is done there too. getCameraController returns null until startModule assigns
     * mController.
     */
    private final AppController mApp = new AppController() {
        public MotionManager getMotionManager() { return mMotion; }
        public OrientationManager getOrientationManager() { return mOrientation; }
        public LocationManager getLocationManager() { return mLocation; }
        public ICameraController getCameraController() { return mController; }
        public GalleryController getGalleryController() { return null; }
        public AdHouse adHouse() { return null; }
        public AdHelper adHelper() { return null; }
        public AppUi getAppUi() { return null; }
        public void runOnUiThread(Runnable runnable) { runnable.run(); }
        public HandlerThread getBackgroundThread() { return mThread; }
        public void reloadUi() {}
        public SoundClips.Player getSoundManager() { return null; }
    };
    /**
     * Looks up mView each time it is called, so it can be built before startModule creates the
     * view plugin.
     */
    private final ICameraViewPort mViewPort = new ICameraViewPort() {
        public View getCameraView() { return mView.getCameraView(); }
        public GraphicOverlay getPreviewOverlay() { return null; }
        public ViewGroup getRootView() { return null; }
    };
    /**
     * Only getViewPort does real work here; it builds a new IViewPort on every call, and that
     * viewport leads back to mViewPort.
     */
    private final IModule mModule = new IModule() {
        public void onViewInitialized() {}
        public boolean onSingleTapUp(MotionEvent ev) { return false; }
        public int getMenuIconRes() { return 0; }
        public int getSubMenuIconRes() { return 0; }
        public IViewPort getViewPort() {
            return new IViewPort() {
                public Controls getControls() { return null; }
                public ViewGroup getZoomControlPanel() { return null; }
                public ICameraViewPort getCameraViewPort() { return mViewPort; }
                public ViewGroup getRootView() { return null; }
                public ViewGroup getModuleView() { return null; }
                public ViewGroup getBottomControlPanel() { return null; }
                public ViewGroup getTopControlPanel() { return null; }
            };
        }
    };
    /** What a photo module asks for: sizes, flash always, autofocus, no sounds; a filter module wants frames. */
    private final ICameraController.Listener mSettingsListener = new ICameraController.Listener() {
        @Override
        public void onSetupCameraParams(CameraSettings[] settings) {
            for (CameraSettings s : settings) {
                s.setPhotoSize(new Size(640, 480));
                s.setPreviewSize(new Size(320, 240));
                s.setFlashMode(CameraCapabilities.FlashMode.ON);
                s.setFocusMode(CameraCapabilities.FocusMode.AUTO);
                s.enableShutterSound(false);
                s.setEnablePreviewFrames(mFrames);
                s.setPreviewFormat(ImageFormat.YUV_420_888);
            }
        }
    };
    private final IPhotoPlugin.Listener mPhotoListener = new IPhotoPlugin.Listener() {
        @Override
        public void onPictureTaken(Image image) {
            // Copies the image's bytes out through Cam2Util.readImageBuffer; the first test
            // decodes them and expects a width of 640, the photo size set above.
            mPicture = Cam2Util.readImageBuffer(image);
        }
    };

    private final IPreviewPlugin.FrameListener mFrameListener = new IPreviewPlugin.FrameListener() {
        @Override
        public void onPreviewFrame(JniBitmap bitmap) {
            mFrameList.add(bitmap);
        }
    };

    @After
    public void tearDown() {
        mThread.quit();
    }

    /** Starts a camera2 photo setup as PhotoModule does, with the front camera "0" and back camera "1". */
    private void startModule() {
        ShadowCameraManager cameras = Shadow.extract(mContext.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", Camera2StandIn.characteristics(LENS_FACING_FRONT, 270, 640, 480, 320, 240));
        cameras.addCamera("1", Camera2StandIn.characteristics(LENS_FACING_BACK, 90, 640, 480, 320, 240));
        mThread.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        mController = new Camera2Controller(activity);
        mView = new CameraViewPlugin();
        mPreview = new PreviewPlugin();
        mPhoto = new PhotoPlugin();
        mPreview.setCameraViewPlugin(mView);
        mPhoto.setCameraViewPlugin(mView);
        mPhoto.setPreviewPlugin(mPreview);
        IPlugin[] plugins = {mView, mPreview, mPhoto};
        for (IPlugin p : plugins) mController.registerPlugin(p);
        for (IPlugin p : plugins) p.setup(mApp, mModule);
        mPreview.setAutoStartPreview(mAutoStart);
        mView.initView(container);
        mPreview.initView(null);

        mController.addListener(mSettingsListener);
        mController.setup(mApp);
        for (IPlugin p : plugins) p.start();
        container.addView(mView.getCameraView());
        mPhoto.addListener(mPhotoListener);
        idle();
    }

    /**
     * Ten rounds of draining the main looper and then the camera thread's looper let callbacks
     * that pass work back and forth between the two threads complete. A chain that needs more hops
     * than ten rounds would still be pending when the asserts run.
     */
    private void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(mThread.getLooper()).idle();
        }
    }

    @Test
    public void opensStoredCameraPreviewsAndTakesPicture() {
        // Stored id "1" is the back camera, and getCamId must show it was chosen over "0".
        App.getSettings().setCameraId("1");
        startModule();

        assertEquals("1", mController.getCamId());
        assertTrue(mPreview.isReady());
        CaptureRequest preview = Camera2StandIn.sLastRepeating;
        assertEquals(Integer.valueOf(CONTROL_AE_MODE_ON_ALWAYS_FLASH), preview.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(Integer.valueOf(CONTROL_AF_MODE_AUTO), preview.get(CaptureRequest.CONTROL_AF_MODE));

        mController.setZoomRatio(2f);
        idle();
        // Zoom 2 halves each side of a 640 by 480 area and centres it: the width becomes 320, so
        // left is (640 - 320) / 2 = 160 and right is 480; the height becomes 240, so top is 120
        // and bottom is 360.
        assertEquals(new Rect(160, 120, 480, 360), Camera2StandIn.sLastRepeating.get(CaptureRequest.SCALER_CROP_REGION));

        // Focus lock, precapture for the flash, then the still capture.
        assertTrue(mPhoto.takePicture());
        idle();
        assertEquals(640, BitmapFactory.decodeByteArray(mPicture, 0, mPicture.length).getWidth());
        // Back sensor at 90 degrees, device turned 90 degrees.
        assertEquals(180, mPhoto.getJpegRotation());
        CaptureRequest still = Camera2StandIn.sLastStill;
        assertEquals(Integer.valueOf(180), still.get(CaptureRequest.JPEG_ORIENTATION));
        // The still request carries the same crop as the preview, so the zoom applies to the photo
        // too.
        assertEquals(new Rect(160, 120, 480, 360), still.get(CaptureRequest.SCALER_CROP_REGION));
        // The preview runs again and takes the next shot.
        assertTrue(mPreview.isReady());
        assertTrue(mPhoto.isReady());

        // Leaving the module closes the camera, then stops the plugins: the still reader is released.
        mController.release();
        mPhoto.stop();
        // The camera is released first and the plugins are stopped second, and after that order
        // the photo plugin's image reader field is null.
        assertNull(mPhoto.mPictureImageReader);
    }

    /** Settings changed before the preview starts set focus up again; on close no manager hears motion. */
    @Test
    public void focusSetUpAgainLeavesNoManagerHearingMotionAfterClose() {
        App.getSettings().setCameraId("1");
        // With auto start off the preview is only made ready, which leaves a window for
        // onSettingsChanged to run before any preview starts.
        mAutoStart = false;
        startModule();
        assertTrue(mPreview.isReadyForPreview());
        mController.onSettingsChanged();
        idle();
        // Exactly one listener means the focus setup that was redone replaced the earlier manager
        // instead of adding a second one.
        assertEquals(1, mMotionListeners.size());
        mController.release();
        idle();
        assertTrue(mMotionListeners.isEmpty());
    }

    @Test
    public void givesOneRequestedPreviewFrameUnlessPaused() {
        App.getSettings().setCameraId("0");
        // The scene is set before startModule so that the first frames already carry it.
        Camera2StandIn.setScene(new int[]{0xffff0000}, 1);
        // Must be set before startModule; mSettingsListener reads it when it enables preview
        // frames.
        mFrames = true;
        startModule();
        mPreview.addFrameListener(mFrameListener);
        // The frame given at preview start went out before any listener; none more until requested.
        Camera2StandIn.nextFrame();
        idle();
        assertTrue(mFrameList.isEmpty());

        mPreview.requestPreviewFrame();
        Camera2StandIn.nextFrame();
        Camera2StandIn.nextFrame();
        idle();
        // Two frames arrive after a single request and only one is delivered, so each request
        // yields one frame.
        assertEquals(1, mFrameList.size());
        int pixel = mFrameList.get(0).getPixel(0, 0);
        // Bits 16 to 23 of the pixel must be above 200 and the low 8 bits below 60.
        assertTrue(((pixel >> 16) & 0xff) > 200 && (pixel & 0xff) < 60);

        mPreview.pausePreviewFrames();
        mPreview.requestPreviewFrame();
        Camera2StandIn.nextFrame();
        idle();
        // While frames are paused, a request delivers nothing, so the count stays at 1.
        assertEquals(1, mFrameList.size());
    }

    /** A camera arriving after its view went sets up nothing; one arriving after release is closed. */
    @Test
    public void cameraArrivingAfterViewLossOrReleaseDoesNothing() {
        App.getSettings().setCameraId("0");
        startModule();
        ((ViewGroup) mView.getCameraView().getParent()).removeView(mView.getCameraView());
        // The view was detached just above, so this camera opens and becomes current, but no
        // preview starts.
        mController.openCamera("1");
        idle();
        assertEquals("1", mController.getCamId());
        assertFalse(mPreview.isPreviewRunning());

        mController.openCamera("0");
        // Release runs before idle, so camera "0" finishes opening only after the controller is
        // released.
        mController.release();
        idle();
        assertFalse(mController.isAvailable());
        // Release must not quit the shared background thread; that thread belongs to the caller.
        assertTrue(mThread.isAlive());
    }
}
