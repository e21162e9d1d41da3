/*
 * Checks taking pictures and recording video from the home screen's live view of a CameraStandIn,
 * reading results through PicturesHelper, VideosHelper and the log of shown messages. Without live
 * view both actions only say why. With it, a picture and a video are saved, the gallery is blocked
 * while recording, and a recording stopped at once is rejected.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.helper.PicturesHelper;
import com.xiao.hardware.a30.helper.VideosHelper;

import org.junit.Test;

/**
 * Taking pictures and recording video from the live view of a camera stand-in.
 */
public class HomeCaptureTest extends PhoneSupport {

    private static void click(HomeActivity home, int id) {
        // Clicks, then gives the click's work a short time to settle.
        home.findViewById(id).performClick();
        idle(50);
    }

    @Test
    public void withoutLiveViewPictureAndRecordOnlyTellWhy() {
        HomeActivity home = start(HomeActivity.class, null);
        click(home, R.id.home_picture_icon);
        assertTrue(wasShown("Start the live view before taking a picture"));
        click(home, R.id.home_record_icon);
        assertTrue(wasShown("Start the live view before recording"));
        // No record timer shows and nothing is saved.
        assertEquals(View.GONE, home.findViewById(R.id.home_video_record_time).getVisibility());
        assertTrue(PicturesHelper.getPictures().isEmpty());
    }

    @Test
    public void takesAPictureAndRecordsAVideoOfTheLiveView() {
        camera("127.0.0.2", "HT-C18");
        HomeActivity home = startPlaying();
        click(home, R.id.home_picture_icon);
        assertTrue(wasShown("Picture saved"));
        assertEquals(1, PicturesHelper.getPictures().size());
        // The saved picture records a 1280x960 resolution.
        assertEquals("1280x960", PicturesHelper.getPictureDetails(PicturesHelper.getPictures().get(0)).picture_resolution);

        click(home, R.id.home_record_icon);
        TextView time = home.findViewById(R.id.home_video_record_time);
        // The timer reaches two seconds before the stop, unlike the final case, where an instant
        // stop is rejected as too short.
        waitFor("the record timer", () -> "00:00:02".equals(time.getText().toString()));
        assertEquals("Stop", ((TextView) home.findViewById(R.id.home_record_text)).getText().toString());
        // While recording, the gallery button only warns and starts no activity.
        click(home, R.id.home_gallery_icon);
        assertTrue(wasShown("Recording: A video is being recorded"));
        assertNull(shadowOf(home).getNextStartedActivity());
        click(home, R.id.home_record_icon);
        assertEquals(View.GONE, time.getVisibility());
        // The video reaches MediaStore some time after the stop, so the count is polled; it is
        // saved at 160 x 120.
        waitFor("the video in MediaStore", () -> VideosHelper.getVideos().size() == 1);
        assertEquals("160 x 120", VideosHelper.getVideoDetails(VideosHelper.getVideos().get(0)).video_resolution);
        // VideoActivity lists the new video.
        GridView videos = start(VideoActivity.class, null).findViewById(R.id.video_gridview);
        assertEquals(1, videos.getAdapter().getCount());

        // Starting and stopping at once must be refused as too short.
        shown.clear();
        click(home, R.id.home_record_icon);
        click(home, R.id.home_record_icon);
        assertTrue(wasShown("the video is too short"));
    }
}
