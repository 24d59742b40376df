package com.privenex.selfcamerashot.camera.modules;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.gallery.GalleryManager;
import com.privenex.selfcamerashot.ui.MainUiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Camera2StandIn.Session.class, Camera2StandIn.SurfaceImage.class, Camera2StandIn.Texture.class})
public class BasePhotoModuleTest {

    @Test
    public void shutterThenClapEachSaveAPhotoWithThumbnail() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        Camera2StandIn.setJpeg(jpeg);
        MainActivity activity = MainUiTest.start();
        FlavoredModule module = (FlavoredModule) activity.getAppUi().getCameraUi();
        View root = module.getView();
        Thread.sleep(1100); // shots in the module's first second are throttled

        root.findViewById(R.id.shutter_btn).performClick();
        GalleryManager album = activity.getGalleryController().getGalleryManager();
        ImageView thumb = (ImageView) root.findViewById(R.id.iv_thumbnail);
        // The photo is saved on the app's background thread, then its thumbnail is shown.
        for (int i = 0; i < 500 && (album.getEntries().isEmpty() || thumb.getDrawable() == null); i++) {
            MainUiTest.idle();
        }
        List<GalleryManager.GalleryEntry> entries = album.getEntries();
        assertEquals(1, entries.size());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(entries.get(0).getPath()).toPath()));
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNotNull(thumb.getDrawable());

        // The shot ended, so a clap a second later takes the next photo after the remote delay.
        Thread.sleep(1100);
        module.onClappingDetected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(module.REMOTE_SHOT_DELAY_MS));
        for (int i = 0; i < 500 && album.getEntries().size() < 2; i++) {
            MainUiTest.idle();
        }
        assertEquals(2, album.getEntries().size());
    }
}
