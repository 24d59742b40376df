package com.privenex.selfcamerashot.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.FlavorConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryControllerTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void photoLandsInAlbumAndMediaStoreThenCustomFolderAndOpensLatest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GalleryController gallery = new GalleryController(context, null);
        gallery.setup();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(11.25);

        assertNotNull(gallery.savePhoto(jpeg, location));
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        ContentValues row = rows.get(0).getContentValues();
        File photo = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FlavorConstants.ALBUME_NAME);
        assertEquals(album, photo.getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(photo.toPath()));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(48.5, row.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE), 1e-9);
        photo.setLastModified(System.currentTimeMillis() - 60000);

        File custom = mTmp.newFolder("custom");
        App.getSettings().setEnableCustomStorage(true);
        App.getSettings().setCustomStorage(custom.getPath());
        gallery.savePhoto(jpeg, null);
        row = rows.get(1).getContentValues();
        File second = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(custom, second.getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(second.toPath()));
        assertFalse(row.containsKey(MediaStore.Images.ImageColumns.LATITUDE));

        // Both folders are listed, newest first; the gallery button opens the newest.
        List<GalleryManager.GalleryEntry> entries = gallery.getGalleryManager().getEntries();
        assertEquals(2, entries.size());
        assertEquals(photo.getPath(), entries.get(1).getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        gallery.showLatestImage(activity);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(second.getPath(), view.getData().getPath());
        assertEquals("image/*", view.getType());
    }
}
