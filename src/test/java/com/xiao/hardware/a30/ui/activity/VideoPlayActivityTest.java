/*
 * Checks that the video player screen finishes at once, with a toast, when its intent carries no
 * playable path.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.xiao.hardware.a30.PhoneSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VideoPlayActivityTest extends PhoneSupport {

    /**
     * Each case must leave the activity finishing, with message as the latest toast.
     */
    private void refuses(Intent intent, String message) {
        assertTrue(start(VideoPlayActivity.class, intent).isFinishing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closesWithoutAFileToPlay() {
        Intent intent = new Intent(app(), VideoPlayActivity.class);
        // One intent is reused, and putExtra replaces VIDEO_KEY each time. The cases run from no
        // extra, to an empty path, to a cache-dir path with no file.
        refuses(intent, "未携带视频路径参数");
        refuses(intent.putExtra(VideoPlayActivity.VIDEO_KEY, ""), "视频路径参数为空");
        refuses(intent.putExtra(VideoPlayActivity.VIDEO_KEY, app().getCacheDir() + "/none.mp4"), "视频文件不存在，播放失败");
    }
}
