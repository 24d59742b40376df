/*
 * Finds the folder new media goes to and builds the album list from the folders it scans, pairing
 * each photo or video file with its MediaStore content uri when one exists. getEntries lists files
 * straight from disk, then uses queryIds to look up MediaStore ids by path for each folder; a file
 * without a row falls back to a file uri. findUri runs the same query by exact path for
 * GalleryController. The list is sorted newest first by modification time.
 */
package com.privenex.selfcamerashot.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.FlavorConstants;
import com.privenex.taflib.helpers.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Knows where the album lives and lists its photos and videos, newest first. */
public class GalleryManager {
    public static String TAG = GalleryManager.class.getSimpleName();

    public enum MediaType { Image, Video }

    /** One photo or video of the album. */
    public static class GalleryEntry {
        private final Uri mUri;
        private final String mPath;
        private final MediaType mMediaType;

        public GalleryEntry(Uri uri, String path, MediaType mediaType) {
            mUri = uri;
            mPath = path;
            mMediaType = mediaType;
        }

        public Uri getUri() {
            return mUri;
        }

        public String getPath() {
            return mPath;
        }

        public MediaType getMediaType() {
            return mMediaType;
        }
    }

    private Context mContext;

    public GalleryManager(Context context) {
        mContext = context;
    }

    /** The folder new files go to: the custom storage folder when enabled, else Pictures/album. */
    public File getAlbumDir() {
        File dir;
        // Custom storage applies only when it is enabled and the stored folder is non-empty;
        // otherwise the album is the flavor's folder under Pictures.
        if (App.getSettings().getEnableCustomStorage() && App.getSettings().getCustomStorage().length() > 0) {
            dir = new File(App.getSettings().getCustomStorage());
        } else {
            dir = new File(getPicturesDir(), FlavorConstants.ALBUME_NAME);
        }
        // A folder that cannot be created is still returned; only a log line records the failure.
        if (!dir.exists() && !dir.mkdirs()) {
            LogHelper.log(TAG, "cannot create " + dir);
        }
        return dir;
    }

    /** The public Pictures folder of the storage the MediaStore manages. */
    static File getPicturesDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    }

    /** Photos and videos of the current folder and of the Pictures albums (legacy name too), newest first. */
    public List<GalleryEntry> getEntries() {
        // Keyed by canonical path and kept in insertion order, so the current folder is scanned
        // first and a folder reached under two names is scanned once.
        Map<String, File> dirs = new LinkedHashMap<String, File>();
        addDir(dirs, getAlbumDir());
        for (String name : FlavorConstants.ALBUME_NAMES) {
            addDir(dirs, new File(getPicturesDir(), name));
        }

        List<File> files = new ArrayList<File>();
        Map<String, Long> ids = new HashMap<String, Long>();
        for (File dir : dirs.values()) {
            File[] list = dir.listFiles();
            // listFiles gives null for a missing or unreadable folder, which is then skipped.
            if (list == null) continue;
            for (File f : list) {
                // Only plain files with a known photo or video extension are listed; subfolders
                // are not entered.
                if (f.isFile() && getMediaType(f) != null) files.add(f);
            }
            // One query per folder fetches ids for every row under it. In LIKE, _ and % inside the
            // path also act as wildcards, but ids are looked up below by exact path, so extra rows
            // never match a file.
            queryIds(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + " LIKE ?",
                    dir.getPath() + "/%", ids);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The sign of the long difference is returned instead of casting it to int, which
                // could overflow. For example, a at 1000 and b at 3000 give d = 2000 and a result
                // of 1, so b sorts before a.
                long d = b.lastModified() - a.lastModified();
                return d > 0 ? 1 : d < 0 ? -1 : 0;
            }
        });

        List<GalleryEntry> entries = new ArrayList<GalleryEntry>();
        for (File f : files) {
            MediaType type = getMediaType(f);
            Long id = ids.get(f.getPath());
            // A file with a row gets a content uri in the Video or Images table, chosen by its
            // type; any other file gets a file uri.
            Uri uri = id == null ? Uri.fromFile(f) : ContentUris.withAppendedId(type == MediaType.Video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            entries.add(new GalleryEntry(uri, f.getPath(), type));
        }
        return entries;
    }

    static MediaType getMediaType(File file) {
        // Only the extension decides, ignoring case: PHOTO.JPG is an Image, clip.3gp is a Video
        // and any other name gives null.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) return MediaType.Image;
        if (name.endsWith(".mp4") || name.endsWith(".3gp")) return MediaType.Video;
        return null;
    }

    private void addDir(Map<String, File> dirs, File dir) {
        try {
            // The legacy album name differs only in case: on most storage both are one folder.
            String key = dir.getCanonicalPath();
            if (!dirs.containsKey(key)) dirs.put(key, dir);
        } catch (IOException e) {
            LogHelper.logx(e);
        }
    }

    /** The content uri of the MediaStore row of the file at path, or null. */
    Uri findUri(Uri table, String path) {
        Map<String, Long> ids = new HashMap<String, Long>();
        // Matches DATA exactly; the result is null when no row has that path or the query fails.
        queryIds(table, MediaStore.MediaColumns.DATA + " = ?", path, ids);
        Long id = ids.get(path);
        return id == null ? null : ContentUris.withAppendedId(table, id);
    }

    /** Maps the paths of the MediaStore rows selected to their ids. */
    private void queryIds(Uri table, String selection, String arg, Map<String, Long> ids) {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(table,
                    new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA}, selection, new String[]{arg}, null);
            // Index 0 is the id and index 1 the path, as set by the projection. A null cursor ends
            // the loop at once, and a later row with the same path overwrites the earlier id.
            while (c != null && c.moveToNext()) {
                ids.put(c.getString(1), c.getLong(0));
            }
        } catch (Exception e) {
            // On failure the map keeps whatever was read before the error.
            LogHelper.logx(e);
        } finally {
            if (c != null) c.close();
        }
    }
}
