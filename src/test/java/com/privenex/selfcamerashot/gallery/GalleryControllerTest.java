/*
 * Saves a fixed byte array through GalleryController twice, first into the default album with a
 * location and then into a custom folder chosen in the settings. After each save, saved reads the
 * MediaStore row and checks it against the bytes written to disk. The test then checks that the
 * gallery lists both folders newest first and that showLatestImage opens the newest photo with an
 * ACTION_VIEW intent.
 */
package com.privenex.selfcamerashot.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.FlavorConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryControllerTest {
    /**
     * saved compares each written file with these bytes exactly, so savePhoto must store them
     * unchanged.
     */
    final byte[] mJpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void photoLandsInAlbumAndMediaStoreThenCustomFolderAndOpensLatest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GalleryController gallery = new GalleryController(context, null);
        gallery.setup();
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(11.25);

        // The first save carries a location, so its row must hold latitude 48.5.
        File photo = saved(context, gallery.savePhoto(mJpeg, location), 48.5);
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Pictures/" + FlavorConstants.ALBUME_NAME), photo.getParentFile());
        // Setting the first file back one minute gives the two files distinct modification times,
        // so the newest-first order is certain: this file must be entry 1 and the second save
        // entry 0.
        photo.setLastModified(System.currentTimeMillis() - 60000);

        File custom = new File(Environment.getExternalStorageDirectory(), "DCIM/Mine");
        // Custom storage is switched on between the saves, so the second photo must go to
        // DCIM/Mine and not to the album.
        App.getSettings().setEnableCustomStorage(true);
        App.getSettings().setCustomStorage(custom.getPath());
        // Saving with a null location must leave the latitude column null.
        Uri second = gallery.savePhoto(mJpeg, null);
        assertEquals(custom, saved(context, second, null).getParentFile());

        // Both folders are listed, newest first; the gallery button opens the newest.
        List<GalleryManager.GalleryEntry> entries = gallery.getGalleryManager().getEntries();
        assertEquals(2, entries.size());
        assertEquals(photo.getPath(), entries.get(1).getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        gallery.showLatestImage(activity);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The newest photo is the one saved second, so the intent's data must be that photo's Uri.
        assertEquals(second, view.getData());
        assertEquals("image/*", view.getType());
    }

    /** Checks the MediaStore row of uri (published, JPEG, location) and the bytes of its file. */
    File saved(Context context, Uri uri, Double latitude) throws Exception {
        Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING, MediaStore.Images.ImageColumns.LATITUDE},
                null, null, null);
        assertTrue(c.moveToFirst());
        File file = new File(c.getString(0));
        assertEquals("image/jpeg", c.getString(1));
        assertEquals(0, c.getInt(2));
        assertEquals(latitude, c.isNull(3) ? null : c.getDouble(3));
        c.close();
        assertArrayEquals(mJpeg, Files.readAllBytes(file.toPath()));
        return file;
    }
}
