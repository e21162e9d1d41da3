/*
 * Drives GalleryActivity under Robolectric with the MediaSupport helpers. Each test writes files
 * into the app's media folders, starts the activity with a media type extra, and then taps, swipes
 * and picks menu items, checking views, files on disk and the intents the activity starts. The
 * picture test covers the whole path from grid to full view, rotation, sharing and deletion. The
 * video test checks that only videos are listed and that the path goes to the player. The last
 * test covers the empty tip, its refresh, and a start without a type.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.RAConfig;

import org.junit.Test;

import java.io.File;

public class GalleryActivityTest extends MediaSupport {
    /**
     * Ids of the title menu button, the grid, and the selection mark inside each grid cell, passed
     * to the menu and mark helpers.
     */
    private static final int MENU = R.id.media_title_menu, GRID = R.id.media_grid_view, MARK = R.id.media_item_select;

    /**
     * Places a file under the media root for directory, where the tests put files so that the
     * activity lists them.
     */
    private static File folder(String directory, String name) {
        return new File(FileHelper.getRootPath(directory), name);
    }

    /**
     * Starts the activity with the media type extra; tellsWhenThereIsNothing shows that leaving it
     * out makes the activity finish at once.
     */
    private GalleryActivity start(int mediaType) {
        return start(GalleryActivity.class, new Intent(app(), GalleryActivity.class).putExtra(GalleryActivity.KEY_MEDIA_TYPE, mediaType));
    }

    @Test
    public void browsesRotatesSharesAndDeletesPictures() throws Exception {
        File older = jpeg(folder(RAConfig.MEDIA_DIRECTORY_PICTURES, "a.jpg"));
        // Dated a minute back so that b.jpg is newer; the assertions expect newest first, so
        // position 0 opens b.jpg and the title reads 1 / 2.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = jpeg(folder(RAConfig.MEDIA_DIRECTORY_PICTURES, "b.jpg"));
        GalleryActivity activity = start(GalleryActivity.MEDIA_TYPE_PICTURE);
        GridView grid = activity.findViewById(GRID);
        assertEquals(2, grid.getCount());
        // Picture cells hide the play overlay; the video test checks that it shows.
        assertFalse(grid.getChildAt(0).findViewById(R.id.media_item_play).isShown());

        openItem(activity, GRID, 0);
        assertEquals("1 / 2", text(activity, R.id.media_title_title));
        assertEquals("b.jpg", text(activity, R.id.gallery_info_filename));
        // jpeg always encodes a 1280 x 960 bitmap, so this is the size read back from the file.
        assertEquals("1280 x 960", text(activity, R.id.gallery_info_resolution));
        assertEquals(FileHelper.getFileSize(newer.length()), text(activity, R.id.gallery_info_filesize));
        assertEquals(FileHelper.getFileLastTime(newer), text(activity, R.id.gallery_info_captime));
        assertEquals(FileHelper.getFilePath(newer), text(activity, R.id.gallery_info_storage));

        // A finger moving 200 pixels right goes to the older a.jpg, and -200 comes back, following
        // the newest-first order.
        swipe(activity, R.id.media_gallery_image, 200);
        assertEquals("a.jpg", text(activity, R.id.gallery_info_filename));
        swipe(activity, R.id.media_gallery_image, -200);
        assertEquals("b.jpg", text(activity, R.id.gallery_info_filename));
        // A tap (dx 0) toggles the controls: the first hides the rotate button and the second
        // brings it back.
        swipe(activity, R.id.media_gallery_image, 0);
        assertFalse(visible(activity, R.id.media_gallery_rotate));
        swipe(activity, R.id.media_gallery_image, 0);
        assertTrue(visible(activity, R.id.media_gallery_rotate));

        ImageView image = activity.findViewById(R.id.media_gallery_image);
        // The 1280 x 960 picture loads wider than tall; each rotate turns it so the drawable goes
        // tall and then wide again, which lets the turns be checked without reading pixels.
        waitFor("the picture", () -> wide(image.getDrawable()));
        click(activity, R.id.media_gallery_rotate);
        waitFor("the picture upright", () -> !wide(image.getDrawable()));
        // Time for Glide to put the turned picture into its disk cache.
        idle(1000);
        click(activity, R.id.media_gallery_rotate);
        waitFor("the picture upside down", () -> wide(image.getDrawable()));

        // Back in the grid, position 1 is a.jpg, so a single selection shares only a.jpg and must
        // grant read access to its content URI.
        click(activity, R.id.media_title_back);
        mark(activity, GRID, MARK, 1);
        menu(activity, MENU, "Share");
        assertTrue((shared(activity, provided("a.jpg")).getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Selecting position 0 as well makes the share a multiple send listing a.jpg and then
        // b.jpg.
        mark(activity, GRID, MARK, 0);
        menu(activity, MENU, "Share");
        shared(activity, provided("a.jpg"), provided("b.jpg"));

        // Tapping the mark at 1 again unselects a.jpg, leaving only b.jpg to delete.
        mark(activity, GRID, MARK, 1);
        menu(activity, MENU, "Delete");
        confirm();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, grid.getCount());
        tip("Files deleted");
        // Nothing is selected after the delete, so Share refuses with its range tip.
        menu(activity, MENU, "Share");
        tip("Select 1 to 9 files to share");
        menu(activity, MENU, "Select all");
        menu(activity, MENU, "Delete");
        confirm();
        assertFalse(older.exists());
        // With no pictures left the empty tip shows, and Delete with nothing selected gives its
        // own tip.
        assertTrue(visible(activity, R.id.media_tip_layout));
        menu(activity, MENU, "Delete");
        tip("Select the files to delete first");
    }

    /**
     * The content URI the share is expected to carry for a picture under the file provider's
     * pictures path.
     */
    private static Uri provided(String name) {
        return Uri.parse("content://com.xiao.hardware.a30.fileprovider/pictures/" + name);
    }

    /**
     * A null drawable gives false; otherwise true only when it is wider than tall.
     */
    private static boolean wide(Drawable drawable) {
        return drawable != null && drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight();
    }

    @Test
    public void showsAndPlaysVideos() throws Exception {
        // Ten frames at five a second give the two-second clip checked below; the JPEG must not
        // appear in the video list.
        File video = mp4(folder(RAConfig.MEDIA_DIRECTORY_MOVIES, "c.mp4"), 10);
        jpeg(folder(RAConfig.MEDIA_DIRECTORY_PICTURES, "d.jpg"));
        GalleryActivity activity = start(GalleryActivity.MEDIA_TYPE_VIDEO);
        GridView grid = activity.findViewById(GRID);
        assertEquals(1, grid.getCount());
        assertTrue(grid.getChildAt(0).findViewById(R.id.media_item_play).isShown());

        openItem(activity, GRID, 0);
        assertEquals("c.mp4", text(activity, R.id.gallery_info_filename));
        assertEquals("00:00:02", text(activity, R.id.gallery_info_duration));
        // 64 x 48 is mp4's frame size; videos hide the capture time row and the rotate button.
        assertEquals("64 x 48", text(activity, R.id.gallery_info_resolution));
        assertFalse(visible(activity, R.id.gallery_info_captime_layout));
        assertFalse(visible(activity, R.id.media_gallery_rotate));

        click(activity, R.id.media_gallery_play);
        // played reads the path back from the intent that starts VideoPlayActivity.
        assertEquals(video.getPath(), played(activity));
    }

    @Test
    public void tellsWhenThereIsNothing() throws Exception {
        GalleryActivity activity = start(GalleryActivity.MEDIA_TYPE_PICTURE);
        // No files exist yet, so the tip shows in place of the grid.
        assertTrue(visible(activity, R.id.media_tip_layout));
        assertFalse(visible(activity, GRID));
        jpeg(folder(RAConfig.MEDIA_DIRECTORY_PICTURES, "e.jpg"));
        // A file added after start appears only once the tip's search button reloads the list.
        click(activity, R.id.media_tip_search);
        tip("List refreshed");
        assertEquals(1, ((GridView) activity.findViewById(GRID)).getCount());
        assertFalse(visible(activity, R.id.media_tip_layout));

        // Without the media type extra the activity finishes right away.
        assertTrue(start(GalleryActivity.class, new Intent(app(), GalleryActivity.class)).isFinishing());
    }
}
