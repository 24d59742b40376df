/*
 * Wires Camera1Controller to the legacy view, preview and video plugins on Robolectric's
 * ShadowCamera. Reflection proxies answer for the app, the module and the viewports. The order is:
 * register the plugins, set them up, add the settings listener, set up the controller, then start
 * the plugins. A simulated surface creation then opens the camera. The test goes on to check
 * preview state, a settings change, zoom, a short recording and the release.
 */
package com.privenex.selfcamerashot.camera1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.selfcamerashot.camera.plugins.IVideoPlugin;
import com.privenex.selfcamerashot.camera.ui.ICameraViewPort;
import com.privenex.selfcamerashot.camera.ui.IViewPort;
import com.privenex.selfcamerashot.gallery.GalleryController;
import com.privenex.selfcamerashot.utils.OrientationManager;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.selfcamerashot.utils.location.LocationManager;
import com.privenex.selfcamerashot.utils.motion.MotionManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Camera1ControllerTest {

    /**
     * The listener reads this field on every settings pass, so changing it and calling
     * onSettingsChanged changes the camera's flash.
     */
    private CameraCapabilities.FlashMode mFlash = CameraCapabilities.FlashMode.ON;
    /**
     * onRecordStopped appends file, size and duration, in that order, so one recording adds three
     * items.
     */
    private final List<Object> mStopped = new ArrayList<Object>();

    /** A stand-in answering the named methods with the given values, every other one with null. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        // Answers come in name/value pairs keyed by method name only, so overloads share one
        // answer. An odd count overruns the array.
        final Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2) map.put((String) answers[i], answers[i + 1]);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return map.get(method.getName());
            }
        });
    }

    private final ICameraController.Listener mModule = new ICameraController.Listener() {
        @Override
        public void onSetupCameraParams(CameraSettings[] settings) {
            for (CameraSettings s : settings) {
                // Gives every settings entry a 640x480 preview and the current mFlash.
                s.setPreviewSize(new Size(640, 480));
                s.setFlashMode(mFlash);
            }
        }
    };

    private final IVideoPlugin.Listener mVideoListener = new IVideoPlugin.Listener() {
        @Override
        public void onRecordStopped(File file, Size size, long duration) {
            mStopped.add(file);
            mStopped.add(size);
            mStopped.add(duration);
        }
    };

    @Test
    public void modulePluginsOpenPreviewRecordAndApplySettings() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers a back camera at id 0 with sensor orientation 90. Combined with device
        // orientation CLOCKWISE_0, this is why display orientation 90 is expected.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera probe = Camera.open(0);
        Camera.Parameters p = probe.getParameters();
        // These are the standard Camera.Parameters zoom keys. Ratios 100, 150 and 200 are zoom
        // indexes 0 to 2, so setZoomRatio(1.5f) is expected to select index 1.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "2");
        p.set("zoom-ratios", "100,150,200");
        probe.release();
        // The stored video size for camera "0" is the size expected back from the recording.
        App.getSettings().setVideoSize("0", new Size(640, 480));

        Camera1Controller controller = new Camera1Controller(ctx);
        CameraViewPluginLegacy view = new CameraViewPluginLegacy();
        PreviewPluginLegacy preview = new PreviewPluginLegacy();
        VideoPluginLegacy video = new VideoPluginLegacy();
        // The preview and video plugins are linked to the view plugin, and video also to preview,
        // before any plugin setup runs.
        view.initView(new FrameLayout(ctx));
        preview.setCameraViewPlugin(view);
        video.setCameraViewPlugin(view);
        video.setPreviewPlugin(preview);
        preview.initView(null);

        HandlerThread background = new HandlerThread("bg");
        background.start();
        GalleryController gallery = new GalleryController(ctx, null);
        gallery.setup();
        // The background thread is handed to the fake app and quit at the end of the test.
        AppController app = fake(AppController.class, "getCameraController", controller,
                "getBackgroundThread", background, "getMotionManager", new MotionManagerImpl(ctx),
                "getLocationManager", new LocationManager(ctx), "getGalleryController", gallery,
                "getOrientationManager", fake(OrientationManager.class, "getDeviceOrientation",
                        OrientationManager.DeviceOrientation.CLOCKWISE_0));
        // Nested fakes lead from module to viewport to camera viewport, and end at the view
        // plugin's own camera view.
        IModule module = fake(IModule.class, "getViewPort", fake(IViewPort.class, "getCameraViewPort",
                fake(ICameraViewPort.class, "getCameraView", view.getCameraView())));

        IPlugin[] plugins = {view, preview, video};
        for (IPlugin plugin : plugins) controller.registerPlugin(plugin);
        for (IPlugin plugin : plugins) plugin.setup(app, module);
        controller.addListener(mModule);
        controller.setup(app);
        for (IPlugin plugin : plugins) plugin.start();
        video.addListener(mVideoListener);

        // The surface appears: the view plugin opens the first camera.
        SurfaceView surfaceView = (SurfaceView) view.getCameraView();
        SurfaceHolder holder = surfaceView.getHolder();
        // Calling surfaceCreated on every registered callback is the event that makes the view
        // plugin open the camera.
        for (SurfaceHolder.Callback c : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertTrue(controller.isAvailable());
        // The raw Camera comes from the Camera1Wrapper so its shadow can report preview, lock and
        // release state.
        Camera camera = ((Camera1Wrapper) controller.getCameraWrapper()).getRawCamera();
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        assertTrue(preview.isPreviewRunning());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertEquals("on", camera.getParameters().getFlashMode());
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        mFlash = CameraCapabilities.FlashMode.OFF;
        // The listener runs again with mFlash now OFF, and the camera parameters must follow.
        controller.onSettingsChanged();
        assertEquals("off", camera.getParameters().getFlashMode());
        controller.setZoomRatio(1.5f);
        assertEquals(1, camera.getParameters().getZoom());

        // MediaRecorder needs the camera unlocked while recording, and stopping locks it again.
        // The 20 ms sleep makes the reported duration at least 20.
        assertTrue(video.startRecording());
        assertFalse(shadowCamera.isLocked());
        Thread.sleep(20);
        video.stopRecording();
        assertTrue(shadowCamera.isLocked());
        assertFalse(video.isRecording());
        assertEquals(3, mStopped.size());
        assertTrue(((File) mStopped.get(0)).getName().endsWith(".mp4"));
        assertEquals(new Size(640, 480), mStopped.get(1));
        assertTrue((Long) mStopped.get(2) >= 20);

        controller.release();
        // After release the shadow camera is released and the controller reports itself
        // unavailable.
        assertTrue(shadowCamera.isReleased());
        assertFalse(controller.isAvailable());
        background.quit();
    }
}
