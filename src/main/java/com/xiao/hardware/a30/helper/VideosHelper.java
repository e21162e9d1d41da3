/*
 * Keeps the app's videos in MediaStore, under Movies/MOVIES_DIR. RecordVideoThread passes each
 * finished MP4 to insert_video_to_gallery, which copies it into MediaStore. getVideos lists the
 * videos newest first for the grids, deleteVideo removes one by its content uri, and
 * getVideoDetails combines MediaStore columns with the duration and resolution that FileHelper
 * reads from the file. Android 10 and later select and store by RELATIVE_PATH, earlier versions by
 * the absolute DATA path. No state is kept between calls; each call only uses RAApplication's
 * application context.
 */
package com.xiao.hardware.a30.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.xiao.hardware.a30.RAApplication;
import com.xiao.hardware.a30.bean.VideoDetails;
import com.xiao.hardware.a30.bean.VideoInfo;
import com.xiao.hardware.a30.bean.VideoUri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The video twin of PicturesHelper: the app's videos in MediaStore, under Movies/MOVIES_DIR.
 */
public class VideosHelper {

    /**
     * Copies a finished recording into MediaStore with the file's own name. A missing or empty
     * file, or any exception, gives false; the recording itself stays where it is.
     */
    static public boolean insert_video_to_gallery(File video) {
        // Returning here, before the resolver is touched, leaves MediaStore unchanged for a
        // missing or zero-length recording.
        if (video == null || !video.exists() || video.length() <= 0) {
            return false;
        }
        ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        // uri stays null until the Android 10 insert succeeds; the catch relies on that to know
        // whether there is a row to remove.
        Uri uri = null;
        try {
            // From Android 10 the bytes go through MediaStore, hidden by IS_PENDING until
            // written. Earlier versions copy into app external storage and register the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + RAConfig.MOVIES_DIR);
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, video.getName());
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, true);
                // The row exists before any bytes are written, so an exception during the copy
                // reaches the catch with uri set.
                uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                try (InputStream input = new FileInputStream(video); OutputStream output = contentResolver.openOutputStream(uri)) {
                    copy(input, output);
                }
                // IS_PENDING is cleared only after try-with-resources has closed both streams, so
                // the video becomes visible only once it is complete.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                contentResolver.update(uri, contentValues, null, null);
            } else {
                // Keeping MOVIES_DIR in the copy's absolute path lets the LIKE filter in getVideos
                // find it through the DATA column.
                File dir = new File(RAApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), RAConfig.MOVIES_DIR);
                dir.mkdirs();
                File copy = new File(dir, video.getName());
                try (InputStream input = new FileInputStream(video); OutputStream output = new FileOutputStream(copy)) {
                    copy(input, output);
                }
                contentValues.put(MediaStore.Video.Media.DATA, copy.getAbsolutePath());
                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Only the Android 10 branch assigns uri, so the earlier-version branch never deletes
            // a row here.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                contentResolver.delete(uri, null, null);
            }
            return false;
        }
    }

    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        int read;
        // Copies 64 KiB at a time until read returns -1 at the end of the file.
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Lists videos whose relative path (Android 10 and later) or absolute path (earlier) contains
     * MOVIES_DIR, newest first. Never returns null.
     */
    static public List<VideoUri> getVideos() {
        ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
        List<VideoUri> list = new ArrayList<>();
        // RELATIVE_PATH exists only from Android 10. The pattern %MOVIES_DIR% matches the folder
        // name anywhere in the path.
        String pathColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA;
        // No sort order is passed, because Collections.sort orders the list below.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, pathColumn, MediaStore.MediaColumns.DATE_ADDED},
                pathColumn + " like ?", new String[]{"%" + RAConfig.MOVIES_DIR + "%"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoUri info = new VideoUri();
                info.video_id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                // The uri is built from the id, so id 42 gives EXTERNAL_CONTENT_URI/42; the
                // adapters load thumbnails from it and deleteVideo uses it.
                info.video_uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, info.video_id);
                info.date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
                list.add(info);
            }
            cursor.close();
        }
        // Orders by VideoUri.compareTo, so (date 100, id 7), (100, id 9), (90, id 3) sorts to id
        // 9, id 7, id 3.
        Collections.sort(list);
        return list;
    }

    static public boolean deleteVideo(VideoUri info) {
        if (null == info || info.video_uri == null) {
            return false;
        }
        try {
            // Success means at least one row was removed. An exception gives false instead of
            // propagating, so the adapters' delete loop keeps that video selected and goes on.
            return RAApplication.getAppContext().getContentResolver().delete(info.video_uri, null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Name, capture time, size and path from MediaStore; duration and resolution read from the
     * file itself. Fields stay unset when the row is gone.
     */
    static public VideoDetails getVideoDetails(VideoUri info) {
        VideoDetails details = new VideoDetails();
        Cursor cursor = RAApplication.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                             MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(info.video_id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                details.video_storage = cursor.getString(0);
                details.video_size = cursor.getLong(1);
                // DATE_ADDED is in seconds.
                details.video_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cursor.getLong(2) * 1000));
                details.video_name = cursor.getString(3);
                // Duration and resolution are read from the file at the DATA path, not from
                // MediaStore.
                VideoInfo videoInfo = FileHelper.getVideoFileDuration(new File(details.video_storage));
                details.video_duration = videoInfo.video_duration;
                details.video_resolution = videoInfo.video_rz;
            }
            cursor.close();
        }
        return details;
    }
}
