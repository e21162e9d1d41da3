/*
 * Drives the picture gallery screen under Robolectric through the support helpers. One test opens
 * a picture from the grid, checks its detail panel against PicturesHelper, pages through the
 * pictures with swipes and goes back. The other tests the share limits and delete on marked items,
 * then the refresh from the empty page. Each test seeds its own pictures and reads the same list
 * back, so grid item n is expected to match index n of that list.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.bean.PictureDetails;
import com.xiao.hardware.a30.bean.PictureUri;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.PicturesHelper;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class PictureActivityTest extends MediaSupport {
    /**
     * Layout ids of the title-bar menu, the grid and the mark inside each grid item, passed to the
     * helper calls below.
     */
    private static final int MENU = R.id.picture_titlebar_menu, GRID = R.id.picture_gridview, MARK = R.id.picture_item_select;

    @Test
    public void browsesThePicturesOneByOne() {
        pictures(3);
        List<PictureUri> saved = PicturesHelper.getPictures();
        PictureActivity activity = start(PictureActivity.class, null);
        assertEquals(3, ((GridView) activity.findViewById(GRID)).getCount());

        // Item 1 is the second cell, so the title reads 2 / 3 and the detail panel must match
        // saved.get(1).
        openItem(activity, GRID, 1);
        assertEquals("2 / 3", text(activity, R.id.picture_titlebar_title));
        PictureDetails details = PicturesHelper.getPictureDetails(saved.get(1));
        File file = new File(details.picture_storage);
        assertEquals(file.getPath(), text(activity, R.id.picture_detailed_storage));
        assertEquals(file.getName(), text(activity, R.id.picture_detailed_filename));
        // The expected resolution is a fixed literal, so the seeded pictures must be 1280 by 960.
        assertEquals("1280x960", text(activity, R.id.picture_detailed_resolution));
        assertEquals(FileHelper.getFileSize(file.length()), text(activity, R.id.picture_detailed_filesize));
        assertEquals(details.picture_capturetime, text(activity, R.id.picture_detailed_capturetime));

        // A negative swipe steps forward and wraps: 2 → 3, then 3 → 1. The positive swipe below
        // steps back from 1 and wraps to 3.
        swipe(activity, R.id.picture_detailed_image, -200);
        assertEquals("3 / 3", text(activity, R.id.picture_titlebar_title));
        swipe(activity, R.id.picture_detailed_image, -200);
        assertEquals("1 / 3", text(activity, R.id.picture_titlebar_title));
        swipe(activity, R.id.picture_detailed_image, 200);
        assertEquals("3 / 3", text(activity, R.id.picture_titlebar_title));

        // A zero-distance swipe works as a tap: the first hides the info panel and the second
        // shows it again.
        swipe(activity, R.id.picture_detailed_image, 0);
        assertFalse(visible(activity, R.id.picture_detailed_info));
        swipe(activity, R.id.picture_detailed_image, 0);
        assertTrue(visible(activity, R.id.picture_detailed_info));

        // Back leaves the detail layout and puts the grid's title back.
        click(activity, R.id.picture_titlebar_back);
        assertFalse(visible(activity, R.id.picture_detailed_layout));
        assertEquals("Pictures", text(activity, R.id.picture_titlebar_title));
    }

    @Test
    public void sharesAndDeletesTheSelection() {
        pictures(10);
        List<PictureUri> saved = PicturesHelper.getPictures();
        PictureActivity activity = start(PictureActivity.class, null);
        // With nothing marked Share only gives the range hint. With all ten marked it gives the
        // limit-of-nine hint.
        menu(activity, MENU, "Share");
        tip("Select 1 to 9 files to share");

        menu(activity, MENU, "Select all");
        menu(activity, MENU, "Share");
        tip("At most 9 files can be shared at once");
        menu(activity, MENU, "Deselect all");

        // Share lists items in the order they were marked: item 2 first, then item 0.
        mark(activity, GRID, MARK, 2);
        menu(activity, MENU, "Share");
        shared(activity, saved.get(2).picture_uri);
        mark(activity, GRID, MARK, 0);
        menu(activity, MENU, "Share");
        shared(activity, saved.get(2).picture_uri, saved.get(0).picture_uri);

        File file = new File(PicturesHelper.getPictureDetails(saved.get(2)).picture_storage);
        // Delete removes both marked items (10 − 2 = 8) and deletes item 2's file from storage.
        // The count is waited for because it changes only after the call returns.
        menu(activity, MENU, "Delete");
        confirm();
        GridView grid = activity.findViewById(GRID);
        waitFor("eight pictures left", () -> grid.getCount() == 8);
        assertFalse(file.exists());
        tip("Files deleted");

        menu(activity, MENU, "Select all");
        menu(activity, MENU, "Delete");
        confirm();
        waitFor("empty page", () -> visible(activity, R.id.picture_nothing_layout));
        assertEquals(0, PicturesHelper.getPictures().size());
        // With the list empty nothing is marked, so Delete only shows its hint.
        menu(activity, MENU, "Delete");
        tip("Select the files to delete first");
        // A picture added while the empty page shows appears only after the search button there
        // refreshes the list.
        pictures(1);
        click(activity, R.id.picture_nothing_search);
        assertEquals(1, grid.getCount());
        assertTrue(visible(activity, GRID));
        tip("List refreshed");
    }
}
