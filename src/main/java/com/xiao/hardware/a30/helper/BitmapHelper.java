/*
 * Resizes, median-filters and flips Android bitmaps through OpenCV matrices, and loads bitmaps
 * from the app's assets. Each of the three transforms follows the same path. It returns null for a
 * null, recycled or empty input, copies the pixels into a Mat, runs one OpenCV operation into a
 * second Mat, and writes the result into a new ARGB_8888 bitmap. It then releases both Mats,
 * recycles the input bitmap and returns a mutable copy. Callers must drop their reference to the
 * input bitmap, because it is recycled once any transform succeeds.
 */
package com.xiao.hardware.a30.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.xiao.hardware.a30.RAApplication;

import java.io.InputStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BitmapHelper {

    static public Bitmap scale(Bitmap bitmap, int w, int h) {
        // A zero target side, or exactly one negative side, makes the product non-positive and
        // gives null before any conversion.
        if (bitmap == null || bitmap.isRecycled() || w * h <= 0) {
            return null;
        }
        Mat image = new Mat();
        Utils.bitmapToMat(bitmap, image);
        Mat scaleImage = new Mat();
        // fx and fy are 0, so OpenCV takes the scale factors from the target Size, and bicubic
        // interpolation fills the new pixels.
        Imgproc.resize(image, scaleImage, new Size(w, h), 0, 0, Imgproc.INTER_CUBIC);
        Bitmap scaleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(scaleImage, scaleBitmap);
        image.release();
        scaleImage.release();
        // The input is recycled only after both Mats are released, so the conversion back from the
        // Mat has finished before its pixels are freed.
        bitmap.recycle();
        return scaleBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    static public Bitmap filtering(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() * bitmap.getHeight() <= 0) {
            return null;
        }
        Mat image = new Mat();
        Utils.bitmapToMat(bitmap, image);
        Mat filtering_image = new Mat();
        // Aperture 3 replaces each pixel with the median of its 3x3 neighbourhood. This removes
        // isolated speckles while keeping edges sharper than a mean blur would.
        Imgproc.medianBlur(image, filtering_image, 3);
        Bitmap filtering_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(filtering_image, filtering_bitmap);
        image.release();
        filtering_image.release();
        bitmap.recycle();
        return filtering_bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    static public Bitmap flip(Bitmap bitmap, int direction) {
        if (bitmap == null || bitmap.getWidth() * bitmap.getHeight() <= 0 || bitmap.isRecycled()) {
            return null;
        }
        Mat image = new Mat();
        Utils.bitmapToMat(bitmap, image);
        Mat flip = new Mat();
        // direction uses OpenCV's flip codes: 0 flips around the x-axis (upside down), a positive
        // value flips around the y-axis (mirror), and a negative value flips around both.
        Core.flip(image, flip, direction);
        Bitmap fliping_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(flip, fliping_bitmap);
        image.release();
        flip.release();
        bitmap.recycle();
        return fliping_bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Returns null when the asset cannot be opened. BitmapFactory also yields null for data it
     * cannot decode.
     */
    public static Bitmap getAssetsBitmap(String fileName) {
        try {
            InputStream open = RAApplication.getAppContext().getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(open);
            open.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
