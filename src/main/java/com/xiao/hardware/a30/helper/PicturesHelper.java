/*
 * Saves bitmaps into the device picture collection through MediaStore, and lists, deletes and
 * describes the pictures saved there. From API 29, a save creates a pending MediaStore entry under
 * Pictures/PICTURES_DIR, streams the JPEG into it, and then clears the pending flag. Older
 * releases write the file into the app's external Pictures/PICTURES_DIR folder and register its
 * absolute path. getPictures finds entries whose path contains PICTURES_DIR and wraps each one as
 * a PictureUri, which deletePicture and getPictureDetails then act on by URI or ID. All calls go
 * through the application context's ContentResolver.
 */
package com.xiao.hardware.a30.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.xiao.hardware.a30.RAApplication;
import com.xiao.hardware.a30.bean.PictureDetails;
import com.xiao.hardware.a30.bean.PictureUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PicturesHelper {

    /**
     * Saves the bitmap as a quality-100 JPEG named by the current millis and registers it with
     * MediaStore. A null or zero-area bitmap, an entry MediaStore does not create, or any
     * exception, gives false. The bitmap is not recycled.
     */
    static public boolean insert_bitmap_to_gallery(Bitmap bitmap) {
        if (bitmap != null && bitmap.getWidth() * bitmap.getHeight() > 0) {
            boolean isSuccess = false;
            // The name is the millis plus ".JPG", for example "1234.JPG", so two saves in the same
            // millisecond would ask for the same name.
            String filename = System.currentTimeMillis() + RAConfig.PICTURES_SUFFIX;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + RAConfig.PICTURES_DIR);
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                // A pending entry stays hidden from other apps until it is flagged ready, so no
                // one sees a half-written JPEG.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, true);
                ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
                Uri uri = null;
                try {
                    // A null URI means MediaStore created no entry, so isSuccess stays false and
                    // the method returns false.
                    uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri != null) {
                        OutputStream outputStream = contentResolver.openOutputStream(uri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        // The same ContentValues are reused, so the update also re-sends the path
                        // and name along with the cleared pending flag.
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                        contentResolver.update(uri, contentValues, null, null);
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The URI is still null if the insert itself threw, and then there is nothing
                    // to delete.
                    if (uri != null) {
                        // Don't leave an orphan entry in the MediaStore
                        contentResolver.delete(uri, null, null);
                    }
                    return false;
                }
            } else {
                // On these releases the JPEG lands in the app's own external files folder, and
                // only the DATA row makes it visible to the gallery.
                File file = getPictureFilePath(filename);
                if (null == file) {
                    return false;
                }

                ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    contentResolver.update(uri, values, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes a partly written JPEG so that no file is left without a matching
                    // row.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    return false;
                }
                // Reached only when writing and registering raised no exception.
                isSuccess = true;
            }
            return isSuccess;
        } else {
            return false;
        }
    }

    static public List<PictureUri> getPictures() {
        ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
        List<PictureUri> list = new ArrayList<>();
        // The LIKE pattern matches PICTURES_DIR anywhere in the path, so any folder whose name
        // contains it is included as well.
        String[] selection = new String[]{"%" + RAConfig.PICTURES_DIR + "%"};
        Cursor cursor = null;
        // RELATIVE_PATH exists from API 29. Earlier releases match on the absolute file path in
        // DATA instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                                 MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME},
                    MediaStore.MediaColumns.RELATIVE_PATH + " like ?",
                    selection, null);
        } else {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                                 MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME},
                    MediaStore.MediaColumns.DATA + " like ?",
                    selection, null);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int _id_column = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // Rows without an _ID column are skipped, because no content URI can be built for
                // them.
                if (_id_column != -1) {
                    PictureUri info = new PictureUri();
                    info.picture_id = cursor.getLong(_id_column);
                    // The content URI is the collection URI with the ID appended, for example ID
                    // 42 gives ".../images/media/42".
                    info.picture_uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, info.picture_id);

                    int _added_column = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                    if (_added_column != -1) {
                        // DATE_ADDED is in seconds since the epoch. When the column is absent, the
                        // field keeps its default value.
                        info.date_added = cursor.getLong(_added_column);
                    }
                    list.add(info);
                }
            }
            cursor.close();
        }
        if (list.size() > 0) {
            // The order comes from PictureUri's own compareTo.
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Returns true only when the resolver reports at least one deleted row. A null info, a null
     * URI or a thrown exception gives false.
     */
    static public boolean deletePicture(PictureUri info) {
        boolean isSuccess = false;
        if (null != info && info.picture_uri != null) {
            ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
            int deletedRows = 0;
            try {
                deletedRows = contentResolver.delete(info.picture_uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deletedRows != 0) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Reads the path, size, resolution, capture time and name of one picture by ID. Gives null
     * only when the query returns no cursor; columns missing from the row leave their fields
     * unset, and all stay unset when the row is gone, e.g. deleted since it was listed.
     */
    static public PictureDetails getPictureDetails(PictureUri info) {
        ContentResolver contentResolver = RAApplication.getAppContext().getContentResolver();
        Cursor cursor = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                             MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED,
                             MediaStore.MediaColumns.DISPLAY_NAME},
                             MediaStore.MediaColumns._ID + "=" + info.picture_id, null, null);
        } else {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                             MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED,
                             MediaStore.MediaColumns.DISPLAY_NAME},
                             MediaStore.MediaColumns._ID + "=" + info.picture_id, null, null);
        }
        if (cursor != null) {
            // An ID that matches no row gives a details object with every field unset, rather than
            // null.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return new PictureDetails();
            }
            PictureDetails details = new PictureDetails();
            int data_column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (data_column != -1) {
                details.picture_storage = cursor.getString(data_column);
            }
            int file_size_column = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            if (file_size_column != -1) {
                details.picture_filesize = cursor.getLong(file_size_column);
            }
            // RESOLUTION is not in the projection, so this index is -1 and the resolution comes
            // from the decode below.
            int rez_size_column = cursor.getColumnIndex(MediaStore.Images.Media.RESOLUTION);
            if (rez_size_column != -1) {
                details.picture_resolution = cursor.getString(rez_size_column);
            }

            // Decodes the whole picture from its URI to measure it. The text has no spaces
            // ("1280x960"), unlike FileHelper's "W x H".
            if (TextUtils.isEmpty(details.picture_resolution)) {
                try {
                    InputStream input_stream = contentResolver.openInputStream(info.picture_uri);
                    if (null != input_stream) {
                        Bitmap bitmap = BitmapFactory.decodeStream(input_stream);
                        if (null != bitmap && !bitmap.isRecycled()) {
                            details.picture_resolution = (bitmap.getWidth() + "x" + bitmap.getHeight());
                            // The bitmap is recycled at once because only its size was needed.
                            bitmap.recycle();
                        }
                        input_stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int date_column = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            if (date_column != -1) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long time = cursor.getLong(date_column);
                // DATE_ADDED holds seconds and Date takes milliseconds, so 1234 becomes 1234000
                // ms. The result is formatted in local time.
                details.picture_capturetime = sdf.format(new Date(time * 1000));
            }

            int name_column = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name_column != -1) {
                details.picture_name = cursor.getString(name_column);
            }
            cursor.close();
            return details;
        } else {
            return null;
        }
    }

    /**
     * Builds the path external-files/Pictures/PICTURES_DIR/filename, creating both folders but not
     * the file. Any exception, including a null folder from getExternalFilesDir, returns null.
     */
    static private File getPictureFilePath(String filename) {
        try {
            File dir = RAApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            dir = new File(dir.getAbsolutePath() + File.separator + RAConfig.PICTURES_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir.getAbsolutePath() + File.separator + filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
