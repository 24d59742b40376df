/*
 * Writes captured photos into the album folder, registers photos and videos with the MediaStore,
 * deletes entries, opens them in a viewer and posts a GalleryChangedEvent when the gallery
 * changes. setup must run first, because every path and lookup goes through the GalleryManager it
 * creates. A capture gets its path from newFile. From Android 10 on, newFile also creates a
 * pending MediaStore row, which addToMediaStore later finds by path and publishes with the file's
 * size, time and location. Deleting and viewing work on the GalleryEntry list the manager builds,
 * whose first item is the newest.
 */
package com.privenex.selfcamerashot.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.events.GalleryChangedEvent;
import com.privenex.taflib.helpers.LogHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Saves photos and videos into the album with their MediaStore entries, and opens the latest one. */
public class GalleryController {
    public static String TAG = GalleryController.class.getSimpleName();

    private Context mContext;
    private AppController mAppController;
    private GalleryManager mGalleryManager;
    /**
     * Set by startObservingGallery and cleared by release; null means no observer is registered.
     */
    private ContentObserver mObserver;

    public GalleryController(Context context, AppController appController) {
        mContext = context;
        mAppController = appController;
    }

    /**
     * Must run before any method that saves, lists, deletes or opens media, since all of them
     * reach the album through mGalleryManager.
     */
    public void setup() {
        mGalleryManager = new GalleryManager(mContext);
        LogHelper.log(TAG, "album " + mGalleryManager.getAlbumDir());
    }

    public GalleryManager getGalleryManager() {
        return mGalleryManager;
    }

    /** Changes made to the MediaStore by anyone are posted as a GalleryChangedEvent. */
    public void startObservingGallery() {
        HandlerThread thread = mAppController.getBackgroundThread();
        // With a background thread, the callbacks run on its looper; without one, the handler is
        // null and onChange is delivered without going through a handler.
        mObserver = new ContentObserver(thread != null ? new Handler(thread.getLooper()) : null) {
            @Override
            public void onChange(boolean selfChange) {
                EventBus.getDefault().post(new GalleryChangedEvent());
            }
        };
        // Descendants are included so that changes to single rows, whose uris extend the table
        // uri, are reported too; one observer serves both tables.
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mObserver);
    }

    public void release() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * A new file in the album folder. From Android 10 on, the MediaStore picks the file's path: a
     * pending row is made for it here and published by addToMediaStore once the file is written.
     */
    private File newFile(Uri table, String prefix, String ext, String mimeType) {
        File dir = mGalleryManager.getAlbumDir();
        // A name is the prefix plus a timestamp to the second, so two captures within the same
        // second would ask for the same name.
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ext);
        // On a collision a counter is appended: if name.jpg exists, name_1.jpg is tried, then
        // name_2.jpg, and so on until a free name is found.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ext);
        }
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        // Only folders under the shared storage root can be described by a RELATIVE_PATH; a custom
        // folder elsewhere keeps the path computed above, and addToMediaStore later inserts a row
        // for it.
        if (Build.VERSION.SDK_INT >= 29 && dir.getPath().startsWith(root)) {
            Cursor c = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                // The root prefix is cut off and a slash is added, so a dir of root +
                // Pictures/Album becomes Pictures/Album/.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir.getPath().substring(root.length()) + "/");
                // The row stays hidden from other apps until addToMediaStore sets IS_PENDING back
                // to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = mContext.getContentResolver().insert(table, values);
                // The MediaStore may store a different name than the one asked for, for instance
                // when that name is taken, so the stored path is read back and used for the file.
                c = mContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (c != null && c.moveToFirst()) file = new File(c.getString(0));
            } catch (Exception e) {
                // Any exception here is only logged, and the locally computed file is returned.
                LogHelper.logx(e);
            } finally {
                if (c != null) c.close();
            }
        }
        return file;
    }

    /**
     * Only a path is returned; whoever writes the video must then pass the file to
     * addVideoFileToMediaStore, so that any pending row made here gets published.
     */
    public String createVideoPath() {
        return newFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_", ".mp4", "video/mp4").getPath();
    }

    /** Writes the JPEG into the album and the MediaStore; returns its content uri, null on failure. */
    public Uri savePhoto(byte[] jpeg, Location location) {
        File file = newFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_", ".jpg", "image/jpeg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jpeg);
        } catch (Exception e) {
            LogHelper.logx(e);
            // On a write failure nothing is registered and no event is posted; the caller gets
            // null.
            return null;
        } finally {
            try {
                // Closing is tried whether or not the write succeeded; a close failure is only
                // logged and does not stop registration.
                if (out != null) out.close();
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        // A fresh ContentValues is passed because addToMediaStore fills it in.
        Uri uri = addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", location,
                new ContentValues());
        // The event is posted even when registration returned null, since the file itself was
        // written.
        EventBus.getDefault().post(new GalleryChangedEvent());
        return uri;
    }

    public Uri addVideoFileToMediaStore(File file, int width, int height, long duration, Location location) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        // The size goes into three columns: the two numbers and a text form such as 1280x720. The
        // duration is stored unchanged.
        values.put(MediaStore.Video.VideoColumns.RESOLUTION, width + "x" + height);
        return addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", location, values);
    }

    /** Publishes the pending row newFile made for the file, or else inserts a row naming the file. */
    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(Uri table, File file, String mimeType, Location location, ContentValues values) {
        String name = file.getName();
        // The title is the name without its extension, so IMG_x.jpg gives IMG_x. The name must
        // contain a dot, which names from newFile always do.
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        // The size is read here, so this must be called only after the file is fully written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        try {
            // Before Android 10 no pending row exists, so the lookup is skipped and a row is
            // always inserted.
            Uri uri = Build.VERSION.SDK_INT >= 29 ? mGalleryManager.findUri(table, file.getPath()) : null;
            if (uri != null) {
                // Clearing IS_PENDING in the same update that adds the metadata publishes the row
                // with all of its columns at once.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                mContext.getContentResolver().update(uri, values, null, null);
                return uri;
            }
            // Without a pending row, the file path itself goes into DATA, which ties the new row
            // to the existing file.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            return mContext.getContentResolver().insert(table, values);
        } catch (Exception e) {
            LogHelper.logx(e);
            return null;
        }
    }

    /** Removes the entry's MediaStore row and its file. */
    public void deleteImage(GalleryManager.GalleryEntry entry) {
        Uri table = entry.getMediaType() == GalleryManager.MediaType.Video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            // Rows are matched by their stored path; a failed row delete is only logged, and the
            // file is deleted regardless.
            mContext.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?",
                    new String[]{entry.getPath()});
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        // File.delete returns false instead of throwing, so a missing or locked file only produces
        // a log line.
        if (!new File(entry.getPath()).delete()) {
            LogHelper.log(TAG, "not deleted " + entry.getPath());
        }
        // Posted in every case, so listeners refresh from whatever state is left.
        EventBus.getDefault().post(new GalleryChangedEvent());
    }

    /** Opens the newest photo or video of the album in a viewer app. */
    public void showLatestImage(Activity activity) {
        List<GalleryManager.GalleryEntry> entries = mGalleryManager.getEntries();
        // An empty album is only logged; nothing is opened.
        if (entries.isEmpty()) {
            LogHelper.log(TAG, "album is empty");
            return;
        }
        // The first entry is the newest, because getEntries sorts by modification time with the
        // newest first.
        showEntry(activity, entries.get(0));
    }

    /** Opens a photo or video of the album in a viewer app. */
    public void showEntry(Activity activity, GalleryManager.GalleryEntry entry) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Wildcard types let any image or video viewer accept the uri. It is a content uri when
        // the file has a MediaStore row, and a file uri otherwise.
        intent.setDataAndType(entry.getUri(), entry.getMediaType() == GalleryManager.MediaType.Video ? "video/*" : "image/*");
        // The flag lets the viewer read a content uri without holding a storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
}
