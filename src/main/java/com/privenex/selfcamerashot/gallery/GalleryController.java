package com.privenex.selfcamerashot.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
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
    private ContentObserver mObserver;

    public GalleryController(Context context, AppController appController) {
        mContext = context;
        mAppController = appController;
    }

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
        mObserver = new ContentObserver(thread != null ? new Handler(thread.getLooper()) : null) {
            @Override
            public void onChange(boolean selfChange) {
                EventBus.getDefault().post(new GalleryChangedEvent());
            }
        };
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mObserver);
    }

    public void release() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /** A new, not yet existing file in the album folder. */
    private File newFile(String prefix, String ext) {
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(mGalleryManager.getAlbumDir(), name + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(file.getParentFile(), name + "_" + i + ext);
        }
        return file;
    }

    public String createVideoPath() {
        return newFile("VID_", ".mp4").getPath();
    }

    /** Writes the JPEG into the album and the MediaStore; returns its content uri, null on failure. */
    public Uri savePhoto(byte[] jpeg, Location location) {
        File file = newFile("IMG_", ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jpeg);
        } catch (Exception e) {
            LogHelper.logx(e);
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        ContentValues values = newValues(file, "image/jpeg", location);
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        EventBus.getDefault().post(new GalleryChangedEvent());
        return uri;
    }

    public Uri addVideoFileToMediaStore(File file, int width, int height, long duration, Location location) {
        ContentValues values = newValues(file, "video/mp4", location);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.Video.VideoColumns.RESOLUTION, width + "x" + height);
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    @SuppressWarnings("deprecation")
    private ContentValues newValues(File file, String mimeType, Location location) {
        String name = file.getName();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        return values;
    }

    private Uri insert(Uri table, ContentValues values) {
        try {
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
            mContext.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?",
                    new String[]{entry.getPath()});
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        if (!new File(entry.getPath()).delete()) {
            LogHelper.log(TAG, "not deleted " + entry.getPath());
        }
        EventBus.getDefault().post(new GalleryChangedEvent());
    }

    /** Opens the newest photo or video of the album in a viewer app. */
    public void showLatestImage(Activity activity) {
        List<GalleryManager.GalleryEntry> entries = mGalleryManager.getEntries();
        if (entries.isEmpty()) {
            LogHelper.log(TAG, "album is empty");
            return;
        }
        GalleryManager.GalleryEntry entry = entries.get(0);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(entry.getUri(), entry.getMediaType() == GalleryManager.MediaType.Video ? "video/*" : "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
}
