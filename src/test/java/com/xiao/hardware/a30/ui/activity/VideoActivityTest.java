/*
 * Drives the video gallery screen and the player screen under Robolectric through the support
 * helpers. The first test checks the grid's duration label and the detail panel, pages with
 * swipes, then plays a seeded clip: first from the detail play button, then in the player screen
 * started directly. The second test tests the share limits and delete on marked items, then the
 * refresh from the empty page. Expected values come from VideosHelper's list, whose index n
 * matches grid item n.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.widget.GridView;
import android.widget.TextView;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.bean.VideoDetails;
import com.xiao.hardware.a30.bean.VideoUri;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.VideosHelper;

import org.junit.Test;

import java.io.File;
import java.util.List;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

public class VideoActivityTest extends MediaSupport {
    /**
     * Layout ids of the title-bar menu, the grid and the mark inside each grid item, used by the
     * helper calls below.
     */
    private static final int MENU = R.id.video_titlebar_menu, GRID = R.id.video_gridview, MARK = R.id.video_item_select;

    @Test
    public void browsesThenPlaysAVideo() throws Exception {
        videos(2);
        List<VideoUri> saved = VideosHelper.getVideos();
        VideoActivity activity = start(VideoActivity.class, null);
        GridView grid = activity.findViewById(GRID);
        assertEquals(2, grid.getCount());
        // Child 1 is the second cell. Its duration label reads two seconds, the length the seeded
        // clips must have.
        assertEquals("00:00:02", ((TextView) grid.getChildAt(1).findViewById(R.id.video_item_duration)).getText().toString());

        // Opening item 1 gives the title 2 / 2, and the detail panel must match saved.get(1).
        openItem(activity, GRID, 1);
        assertEquals("2 / 2", text(activity, R.id.video_titlebar_title));
        VideoDetails details = VideosHelper.getVideoDetails(saved.get(1));
        File file = new File(details.video_storage);
        assertEquals(file.getPath(), text(activity, R.id.video_detailed_storage));
        assertEquals(file.getName(), text(activity, R.id.video_detailed_filename));
        assertEquals("00:00:02", text(activity, R.id.video_detailed_duration));
        // Unlike the picture screen, the video resolution has spaces around the x, and 64 by 48
        // must be the seeded clips' size.
        assertEquals("64 x 48", text(activity, R.id.video_detailed_resolution));
        assertEquals(FileHelper.getFileSize(file.length()), text(activity, R.id.video_detailed_filesize));
        assertEquals(details.video_time, text(activity, R.id.video_detailed_capturetime));

        // With two videos a negative swipe from 2 wraps forward to 1, and the positive one wraps
        // back to 2.
        swipe(activity, R.id.video_detailed_image, -200);
        assertEquals("1 / 2", text(activity, R.id.video_titlebar_title));
        swipe(activity, R.id.video_detailed_image, 200);
        assertEquals("2 / 2", text(activity, R.id.video_titlebar_title));
        // A zero-distance swipe acts as a tap that hides the info panel. The second one shows it
        // again.
        swipe(activity, R.id.video_detailed_image, 0);
        assertFalse(visible(activity, R.id.video_detailed_info));
        swipe(activity, R.id.video_detailed_image, 0);
        assertTrue(visible(activity, R.id.video_detailed_info));

        // Play hands the file's path to the player, which played() reports, and the grid then
        // shows again.
        click(activity, R.id.video_detailed_play);
        assertEquals(file.getPath(), played(activity));
        waitFor("the grid again", () -> visible(activity, GRID));

        // Starting the player screen directly with the same path gives the JzvdStd view to drive.
        JzvdStd player = start(VideoPlayActivity.class, new Intent(app(), VideoPlayActivity.class)
                .putExtra(VideoPlayActivity.VIDEO_KEY, file.getPath())).findViewById(R.id.video_jzvd);
        // The phone hands a TextureView its surface when it first draws it in hardware, which
        // Robolectric never does.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitFor("playing", () -> player.state == Jzvd.STATE_PLAYING);
        // 2000 ms is the same two seconds the labels show. Waiting for auto-complete proves the
        // clip plays to its end.
        assertEquals(2000, player.getDuration());
        waitFor("played to the end", () -> player.state == Jzvd.STATE_AUTO_COMPLETE);
    }

    @Test
    public void sharesAndDeletesTheSelection() throws Exception {
        videos(10);
        List<VideoUri> saved = VideosHelper.getVideos();
        VideoActivity activity = start(VideoActivity.class, null);
        menu(activity, MENU, "Share");
        tip("Select 1 to 9 files to share");

        menu(activity, MENU, "Select all");
        menu(activity, MENU, "Share");
        tip("At most 9 files can be shared at once");
        menu(activity, MENU, "Deselect all");

        // Items 3 and then 1 are marked, and Share lists them in that order.
        mark(activity, GRID, MARK, 3);
        menu(activity, MENU, "Share");
        shared(activity, saved.get(3).video_uri);
        mark(activity, GRID, MARK, 1);
        menu(activity, MENU, "Share");
        shared(activity, saved.get(3).video_uri, saved.get(1).video_uri);

        File file = new File(VideosHelper.getVideoDetails(saved.get(3)).video_storage);
        // Deleting the two marked videos leaves 10 − 2 = 8 in the grid and removes item 3's file
        // from storage.
        menu(activity, MENU, "Delete");
        confirm();
        GridView grid = activity.findViewById(GRID);
        waitFor("eight videos left", () -> grid.getCount() == 8);
        assertFalse(file.exists());
        tip("Files deleted");

        menu(activity, MENU, "Select all");
        menu(activity, MENU, "Delete");
        confirm();
        waitFor("empty page", () -> visible(activity, R.id.video_nothing_layout));
        // On the empty page Delete has nothing marked and only gives its hint. The store itself is
        // empty as well.
        menu(activity, MENU, "Delete");
        tip("Select the files to delete first");
        assertEquals(0, VideosHelper.getVideos().size());
        // A video added while the page is empty appears only after the search button refreshes the
        // list.
        videos(1);
        click(activity, R.id.video_nothing_search);
        assertEquals(1, grid.getCount());
        assertTrue(visible(activity, GRID));
        tip("List refreshed");
    }
}
