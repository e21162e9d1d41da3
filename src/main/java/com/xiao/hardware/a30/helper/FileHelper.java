/*
 * Builds media file paths under the app's external files folders, lists the saved pictures and
 * videos, and formats file facts for display. getRootPath underlies the path builders and the
 * listing. Picture and record paths fill RAConfig's name templates with the host and the current
 * milliseconds, and create the empty file before returning its path. The remaining methods derive
 * display text: a MIME-based video test, modified time, video duration and resolution, image
 * resolution, size in binary units, and a shortened path. Most failures come back as "", null or
 * "N.A" rather than as exceptions.
 */
package com.xiao.hardware.a30.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.xiao.hardware.a30.RAApplication;
import com.xiao.hardware.a30.bean.VideoInfo;
import com.xiao.hardware.a30.ui.activity.GalleryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FileHelper {

    // 从assets目录下读取文件内容
    public static String getAssetsFileString(String fileName) {
        // A null or empty name returns "" without touching the assets.
        if (null == fileName || fileName.isEmpty()) {
            return "";
        }
        try (InputStream input = RAApplication.getAppContext().getAssets().open(fileName)) {
            // The buffer is sized from available() and filled by one read, and the bytes are
            // decoded with the platform default charset.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static public String getRootPath(String subdirectory) {
        // getExternalFilesDir creates the folder when needed. It returns null when external
        // storage is unavailable, and toString then throws.
        File rootpath = RAApplication.getAppContext().getExternalFilesDir(subdirectory);
        return rootpath.toString();
    }

    /**
     * Returns the path of a newly created empty file in the TakePictures folder, or "" on failure.
     * For example, host "cam1" at millis 1234 gives ".../TakePictures/cam1_1234.jpg".
     */
    static public String getPicturePath(final String ip) {
        try {
            File path = new File(getRootPath(RAConfig.MEDIA_DIRECTORY_PICTURES));
            if (!path.exists()) {
                path.mkdirs();
            }
            String name = RAConfig.PICTURES_NAME_FORMAT.replace("[_host]", ip);
            name = name.replace("[_time]", String.valueOf(System.currentTimeMillis()));
            String picturePath = path + File.separator + name;
            File file = new File(picturePath);
            // If a file with the same host and millisecond already exists, it is kept as is and
            // its path is returned.
            if (!file.exists()) {
                file.createNewFile();
            }
            return file.exists() ? file.getPath() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same as getPicturePath, but in the RecordMovies folder with the .mp4 template.
     */
    static public String getRecordFilePath(final String ip) {
        try {
            File path = new File(getRootPath(RAConfig.MEDIA_DIRECTORY_MOVIES));
            if (!path.exists()) {
                path.mkdirs();
            }
            String name = RAConfig.MOVIE_NAME_FORMAT.replace("[_host]", ip);
            name = name.replace("[_time]", String.valueOf(System.currentTimeMillis()));
            String videoPath = path + File.separator + name;
            File file = new File(videoPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            return file.exists() ? file.getPath() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static public File[] fileMerger(File[] f1, File[] f2) {
        File[] f = null;
        // Two nulls give null, and a single null returns the other array itself. Only when both
        // are present is a new array built, with f1's entries first.
        if (null == f1 && null == f2) {
            return null;
        } else if (null != f1 && null == f2) {
            return f1;
        } else if (null == f1 && null != f2) {
            return f2;
        } else {
            f = new File[f1.length + f2.length];
            System.arraycopy(f1, 0, f, 0, f1.length);
            System.arraycopy(f2, 0, f, f1.length, f2.length);
        }
        return f;
    }

    static public String getMimeType(File file) {
        // The type comes from the file name's extension alone, using the JDK's file name map. The
        // content is not read.
        return URLConnection.getFileNameMap().getContentTypeFor(file.getName());
    }

    static public boolean hasVideoFile(File file) {
        if (file == null || TextUtils.isEmpty(file.getPath())) {
            return false;
        }
        String type = getMimeType(file);
        // unknown extensions have no MIME type
        return (type != null && type.indexOf("video") >= 0);
    }

    static public String getFileLastTime(File file) {
        if (!(file != null && file.exists())) {
            return "";
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // time is shown in the device's local zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(file.lastModified()));
    }

    static public VideoInfo getVideoFileDuration(File file) {
        // An info is always returned. Both fields stay "N.A" when the source cannot be opened or
        // has no duration.
        VideoInfo info = new VideoInfo();
        info.video_duration = "N.A"; info.video_rz = "N.A";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getPath());
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration makes extractMetadata return null, and parseLong then throws into
            // the catch. If the width or height is missing, the text reads "null x null" instead.
            long millis = Long.parseLong(duration);
            info.video_duration = XHelper.getDurationText(millis);
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            info.video_rz = width + " x " + height;
            return info;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // A failing release is rethrown unchecked from finally, which replaces the info
                // that would otherwise be returned.
                mmr.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return info;
    }

    static public String getImageFileRez(File file) {
        if (!(file != null && file.exists())) {
            return "";
        }
        // Decodes the full pixels only to read the dimensions, and returns the text as "W x H".
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // A file that is no image, such as a video or a broken file, decodes to null.
        if (bitmap == null) {
            return "";
        }
        return (bitmap.getWidth() + " x " + bitmap.getHeight());
    }

    static public String getFileSize(long fileSize) {
        // "#.00" prints no leading zero, so 0 is handled first as "0B". Units step by 1024, so 512
        // gives "512.00B", 1536 gives "1.50KB" and 1048576 gives "1.00MB".
        DecimalFormat df = new DecimalFormat("#.00");
        String sizeText = "";
        if (fileSize == 0) return "0B";
        if (fileSize < 1024) {
            sizeText = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            sizeText = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            sizeText = df.format((double) fileSize / 1048576) + "MB";
        } else {
            sizeText = df.format((double) fileSize / 1073741824) + "GB";
        }
        return sizeText;
    }

    static public String getFilePath(File file) {
        if (null == file) {
            return "N.A";
        }
        String path = file.getPath();
        // indexOf > 0 leaves a path that starts with "Android" untouched. The cut begins one
        // character before the match to keep the separator, so ".../0/Android/data/x/a.jpg"
        // becomes "/Android/data/x/a.jpg".
        if (!TextUtils.isEmpty(path) && path.indexOf("Android") > 0) {
            path = path.substring(path.indexOf("Android") - 1);
        }
        return path;
    }

    /**
     * The videos of the app's movie folder for GalleryActivity.MEDIA_TYPE_VIDEO, otherwise the
     * other files of its picture folder, newest first. A folder that is missing or empty gives an
     * empty list.
     */
    static public List<File> getMultimediaFiles(int mediaType) {
        boolean video = mediaType == GalleryActivity.MEDIA_TYPE_VIDEO;
        // listFiles gives null when the folder is missing or is not a directory, and that case
        // yields the empty list.
        File[] files = new File(getRootPath(video ? RAConfig.MEDIA_DIRECTORY_MOVIES : RAConfig.MEDIA_DIRECTORY_PICTURES)).listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && hasVideoFile(file) == video) {
                    list.add(file);
                }
            }
        }
        // Sorts by modification time in descending order. Long.compare avoids the overflow that
        // subtracting two long values could cause.
        Collections.sort(list, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        return list;
    }
}
