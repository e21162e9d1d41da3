/*
 * Drives RecordVideoThread with a frame supplier and lets real time pass with idle(), then stops
 * it. The test waits until no thread named RecordVideoThread is alive before inspecting the MP4
 * through VideosHelper, MediaMetadataRetriever and a jcodec frame grab. The second test shows a
 * frameless recording leaves no file, and that load() gives null when the movies path is a plain
 * file.
 */
package com.xiao.hardware.a30.helper.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.bean.VideoDetails;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.RAConfig;
import com.xiao.hardware.a30.helper.VideosHelper;
import com.xiao.hardware.a30.ui.activity.GalleryActivity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordVideoThreadTest extends PhoneSupport {

    /**
     * The recording is checked only once this holds, since stopRecord alone is not awaited.
     */
    private static boolean finished() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("RecordVideoThread"));
    }

    /**
     * As HomeActivity drives it: frames that change, none at first and one of another size
     * between; the listed MP4 holds each usable frame once, at the frames' even size, and lasts
     * about as long as frames came.
     */
    @Test
    public void recordsTheFramesIntoAListedMp4() throws Exception {
        AtomicInteger pulls = new AtomicInteger();
        AtomicInteger frames = new AtomicInteger();
        RecordVideoThread thread = RecordVideoThread.load();
        assertFalse(thread.isRecording());
        thread.record(() -> {
            // Pulls 1 to 3 give no frame. Pull 5 gives an 80x60 frame, which is not counted. The
            // others are 161x121, red on even pulls and blue on odd ones. Pulls 4, 6 and 7 are
            // then red, red, blue, which the grab below expects, so the odd-sized frame must be
            // dropped.
            int n = pulls.incrementAndGet();
            if (n <= 3) {
                return null;
            }
            Bitmap frame = Bitmap.createBitmap(n == 5 ? 80 : 161, n == 5 ? 60 : 121, Bitmap.Config.ARGB_8888);
            frame.eraseColor(n % 2 == 0 ? Color.RED : Color.BLUE);
            frames.addAndGet(n == 5 ? 0 : 1);
            return frame;
        });
        assertTrue(thread.isRecording());
        long start = System.currentTimeMillis();
        idle(2500);
        thread.stopRecord();
        long elapsed = System.currentTimeMillis() - start;
        assertFalse(thread.isRecording());
        waitFor("the recording finished", RecordVideoThreadTest::finished);
        VideoDetails details = VideosHelper.getVideoDetails(VideosHelper.getVideos().get(0));
        // The 161x121 frames are recorded at the even size below them.
        assertEquals("160 x 120", details.video_resolution);
        assertEquals(1, FileHelper.getMultimediaFiles(GalleryActivity.MEDIA_TYPE_VIDEO).size());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(details.video_storage);
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // Each usable frame lasts 100 ms in the file; for example, 24 frames make 2400 ms.
        assertEquals(frames.get() * 100, duration);
        // With the line above, this holds only if frames were pulled at about one per 100 ms of
        // real time.
        assertEquals(elapsed - 300, duration, 400);
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(details.video_storage))) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            for (int color : new int[]{Color.RED, Color.RED, Color.BLUE}) {
                Picture yuv = grab.getNativeFrame();
                Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
                ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
                // Byte offset of pixel (80, 60), the centre of 160x120, at three bytes per RGB
                // pixel.
                int i = (60 * rgb.getWidth() + 80) * 3;
                byte[] data = rgb.getPlaneData(0);
                // jcodec's plane bytes are shifted down by 128, so adding 128 restores 0 to 255.
                // The tolerance absorbs encoding loss.
                assertEquals(Color.red(color), data[i] + 128, 24);
                assertEquals(Color.green(color), data[i + 1] + 128, 24);
                assertEquals(Color.blue(color), data[i + 2] + 128, 24);
            }
        }
    }

    @Test
    public void framelessRecordingLeavesNothingAndNoMovieFolderNoRecorder() throws Exception {
        RecordVideoThread thread = RecordVideoThread.load();
        thread.record(() -> null);
        idle(300);
        thread.stopRecord();
        waitFor("the recording finished", RecordVideoThreadTest::finished);
        assertTrue(VideosHelper.getVideos().isEmpty() && FileHelper.getMultimediaFiles(GalleryActivity.MEDIA_TYPE_VIDEO).isEmpty());
        File movies = new File(FileHelper.getRootPath(RAConfig.MEDIA_DIRECTORY_MOVIES));
        // Deleting the directory succeeds only if it is empty, which also shows no file was left.
        // A plain file put at its path then makes load() refuse.
        assertTrue(movies.delete() && movies.createNewFile());
        assertNull(RecordVideoThread.load());
    }
}
