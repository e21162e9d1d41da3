package com.xiao.hardware.a30.helper.thread;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.xiao.hardware.a30.RAApplication;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.VideosHelper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.IOUtils;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Records the live view into an H.264 MP4 in the app's movie storage, on a thread of its own,
 * and once stopped puts the video into MediaStore, where VideoActivity lists it.
 */
public class RecordVideoThread {
    /**
     * Frames pulled per second. Each recorded frame lasts 1 / RECORD_FPS s in the MP4, so the
     * video lasts as long as the recording when every pull gives a frame.
     */
    private static final int RECORD_FPS = 10;

    public interface OnVideoFrameListener {
        /**
         * The frame to record now, as a bitmap the recorder reads and then recycles, or null
         * while there is no frame.
         */
        Bitmap onRecordFrame();
    }

    private final File mFile;
    private final SequenceEncoder mEncoder;
    private final Object mLock = new Object();
    private volatile boolean mRecording = false;
    private int mFrames = 0;
    private int[] mPixels;
    private Picture mPicture;

    private RecordVideoThread(File file, SequenceEncoder encoder) {
        mFile = file;
        mEncoder = encoder;
    }

    /**
     * Creates the MP4 file in the movie folder, named after the camera type
     * (RAApplication.getDeviceType(), e.g. HT-AM01_[millis].mp4), and opens the encoder on it.
     * Gives null when the file or the encoder cannot be made.
     */
    public static RecordVideoThread load() {
        String path = FileHelper.getRecordFilePath(RAApplication.getDeviceType().getType());
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        SeekableByteChannel channel = null;
        try {
            channel = NIOUtils.writableChannel(file);
            return new RecordVideoThread(file, SequenceEncoder.createWithFps(channel, Rational.R(RECORD_FPS, 1)));
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(channel);
            file.delete();
            return null;
        }
    }

    /**
     * Starts pulling frames through listener, RECORD_FPS a second, until stopRecord. A null frame
     * is skipped. The first frame sets the video size: its own, rounded down to even sides as the
     * encoder needs; later frames of another size are skipped.
     */
    public void record(OnVideoFrameListener listener) {
        mRecording = true;
        new Thread(() -> recordFrames(listener), "RecordVideoThread").start();
    }

    /**
     * True from record() until stopRecord(), also when encoding failed in between.
     */
    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Returns at once; the recording thread then finishes the MP4 and puts it into MediaStore.
     */
    public void stopRecord() {
        synchronized (mLock) {
            mRecording = false;
            mLock.notifyAll();
        }
    }

    private void recordFrames(OnVideoFrameListener listener) {
        long next = System.currentTimeMillis();
        try {
            while (mRecording) {
                Bitmap frame = listener.onRecordFrame();
                if (frame != null) {
                    encode(frame);
                    frame.recycle();
                }
                // A late frame shortens the next wait, so the rate holds on average.
                next += 1000 / RECORD_FPS;
                synchronized (mLock) {
                    long wait = next - System.currentTimeMillis();
                    if (mRecording && wait > 0) {
                        mLock.wait(wait);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void encode(Bitmap frame) throws IOException {
        int width = frame.getWidth() & ~1;
        int height = frame.getHeight() & ~1;
        if (width * height <= 0 || mPicture != null && (width != mPicture.getWidth() || height != mPicture.getHeight())) {
            return;
        }
        if (mPicture == null) {
            mPixels = new int[width * height];
            mPicture = Picture.create(width, height, ColorSpace.RGB);
        }
        frame.getPixels(mPixels, 0, width, 0, 0, width, height);
        byte[] rgb = mPicture.getPlaneData(0);
        for (int i = 0, j = 0; i < mPixels.length; i++) {
            // JCodec keeps each 8-bit sample as value - 128.
            rgb[j++] = (byte) (((mPixels[i] >> 16) & 0xFF) - 128);
            rgb[j++] = (byte) (((mPixels[i] >> 8) & 0xFF) - 128);
            rgb[j++] = (byte) ((mPixels[i] & 0xFF) - 128);
        }
        mEncoder.encodeNativeFrame(mPicture);
        mFrames++;
    }

    /**
     * Closes the MP4 and hands it to MediaStore. A recording without a frame, or one that cannot
     * be closed, is deleted instead.
     */
    private void finish() {
        boolean finished = false;
        try {
            mEncoder.finish();
            finished = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (finished && mFrames > 0) {
            VideosHelper.insert_video_to_gallery(mFile);
        } else {
            mFile.delete();
        }
    }
}
