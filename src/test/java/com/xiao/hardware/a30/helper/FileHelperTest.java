/*
 * Checks FileHelper against real files: media paths created under the pictures and movies roots,
 * array merging, the video-extension test, size, path and modified-time formatting, video duration
 * and resolution from a jcodec-encoded MP4, and image size from a JPEG. Files are written into the
 * app's cache directory.
 */
package com.xiao.hardware.a30.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.bean.VideoInfo;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

public class FileHelperTest extends PhoneSupport {

    @Test
    public void mediaPathsAreNewFilesNamedByHostAndTime() {
        // Taken before the paths are made, so the timestamp in the picture name can be bounded on
        // both sides.
        long before = System.currentTimeMillis();
        File picture = new File(FileHelper.getPicturePath("cam"));
        File movie = new File(FileHelper.getRecordFilePath("cam"));
        // Both getters create the file on disk, not only its name.
        assertTrue(picture.isFile() && movie.isFile());
        assertEquals(FileHelper.getRootPath(RAConfig.MEDIA_DIRECTORY_PICTURES), picture.getParent());
        assertEquals(FileHelper.getRootPath(RAConfig.MEDIA_DIRECTORY_MOVIES), movie.getParent());
        // If the name does not match, replaceAll leaves it whole and parseLong throws, which fails
        // the test.
        long time = Long.parseLong(picture.getName().replaceAll("^cam_(\\d+)\\.jpg$", "$1"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertTrue(movie.getName().matches("cam_\\d+\\.mp4"));
    }

    @Test
    public void filesArrayAndPathFactsAsStated() throws Exception {
        File[] one = {new File("a")};
        File[] two = {new File("b"), new File("c")};
        // When one side is null, the other array itself is returned, not a copy. Two arrays are
        // concatenated, first then second.
        assertNull(FileHelper.fileMerger(null, null));
        assertSame(one, FileHelper.fileMerger(one, null));
        assertSame(two, FileHelper.fileMerger(null, two));
        assertArrayEquals(new File[]{one[0], two[0], two[1]}, FileHelper.fileMerger(one, two));

        assertTrue(FileHelper.hasVideoFile(new File("x.mp4")));
        // Null gives false rather than throwing.
        assertFalse(FileHelper.hasVideoFile(new File("x.jpg")) || FileHelper.hasVideoFile(new File("x.xyz"))
                || FileHelper.hasVideoFile(null));

        // Powers of 1024: 1536 is 1.5 KB, 1572864 is 1.5 MB and 2147483648 is 2 GB. Zero is
        // printed without decimals, while 512 gets two.
        assertEquals("0B 512.00B 1.50KB 1.50MB 2.00GB", FileHelper.getFileSize(0) + " " + FileHelper.getFileSize(512) + " "
                + FileHelper.getFileSize(1536) + " " + FileHelper.getFileSize(1572864) + " " + FileHelper.getFileSize(2147483648L));

        assertEquals("N.A", FileHelper.getFilePath(null));
        // The "/storage/emulated/0" prefix is stripped, and a relative path comes back unchanged.
        assertEquals("/Android/data/x", FileHelper.getFilePath(new File("/storage/emulated/0/Android/data/x")));
        assertEquals("Android/data/x", FileHelper.getFilePath(new File("Android/data/x")));

        File file = new File(app().getCacheDir(), "f.txt");
        // The value is a whole second, so formatting to seconds and parsing back in the same zone
        // gives the same number.
        assertTrue(file.createNewFile() && file.setLastModified(1700000000000L));
        assertEquals(1700000000000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FileHelper.getFileLastTime(file)).getTime());
        // A missing file and null both give an empty string; concatenating them checks both in one
        // assertion.
        assertEquals("", FileHelper.getFileLastTime(new File("missing")) + FileHelper.getFileLastTime(null));
    }

    @Test
    public void videoDurationAndImageSizeComeFromTheFile() throws Exception {
        File video = new File(app().getCacheDir(), "v.mp4");
        // Ten frames at 5 frames per second make 2 s, printed as 00:00:02.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 5);
        for (int i = 0; i < 10; i++) {
            encoder.encodeNativeFrame(Picture.create(32, 16, ColorSpace.RGB));
        }
        encoder.finish();
        VideoInfo info = FileHelper.getVideoFileDuration(video);
        assertEquals("00:00:02 32 x 16", info.video_duration + " " + info.video_rz);
        // The same path is overwritten with text, so parsing fails and both fields fall back to
        // "N.A".
        Files.write(video.toPath(), "not a video".getBytes());
        info = FileHelper.getVideoFileDuration(video);
        assertEquals("N.A N.A", info.video_duration + " " + info.video_rz);

        File picture = new File(app().getCacheDir(), "p.jpg");
        try (FileOutputStream output = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        assertEquals("64 x 48", FileHelper.getImageFileRez(picture));
        // As on a phone, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The missing file and the text-filled "video" both give an empty string.
        assertEquals("", FileHelper.getImageFileRez(new File("missing.jpg")) + FileHelper.getImageFileRez(video));
    }
}
