package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.helper.PicturesHelper;
import com.xiao.hardware.a30.helper.VideosHelper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Media of our own making, and a user's hands on the media screens: taps, swipes, menu items and
 * the confirm button of a dialog.
 */
public abstract class MediaSupport extends PhoneSupport {

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /** Saves count 1280x960 pictures through the app's own call, one millisecond name apart. */
    static void pictures(int count) {
        for (int i = 0; i < count; i++) {
            long now = System.currentTimeMillis();
            while (System.currentTimeMillis() == now) {
                Thread.yield();
            }
            assertTrue(PicturesHelper.insert_bitmap_to_gallery(Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)));
        }
    }

    /** A real H.264 MP4 of 64x48 at 5 frames a second. */
    static File mp4(File file, int frames) throws Exception {
        file.getParentFile().mkdirs();
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 5);
        for (int i = 0; i < frames; i++) {
            encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        }
        encoder.finish();
        return file;
    }

    /** Puts count videos into MediaStore through the app's own call. */
    static void videos(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            File file = mp4(new File(app().getCacheDir(), "clip" + i + ".mp4"), 10);
            assertTrue(VideosHelper.insert_video_to_gallery(file));
            file.delete();
        }
    }

    static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(50);
    }

    static void openItem(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle(50);
    }

    /** Taps the selection mark of the grid item at position. */
    static void mark(Activity activity, int gridId, int markId, int position) {
        ((GridView) activity.findViewById(gridId)).getChildAt(position).findViewById(markId).performClick();
        idle(50);
    }

    /** A finger moving dx pixels across the view: a tap when dx is 0. */
    static void swipe(Activity activity, int id, float dx) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300 + dx, 100, 0));
        idle(50);
    }

    /** The dialog of this type now showing, once it shows. */
    static <T extends BaseDialog> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    private static <T extends BaseDialog> T showing(Class<T> type) {
        for (BaseDialog dialog : BaseDialog.getRunningDialogList()) {
            if (type.isInstance(dialog) && dialog.isShow() && dialog.getDialogView() != null) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    /** Opens the title bar menu and taps its item labelled item, as a finger would. */
    static void menu(Activity activity, int menuId, String item) {
        click(activity, menuId);
        BottomMenu menu = dialog(BottomMenu.class);
        waitFor("menu item " + item, () -> find(menu.getDialogView(), item) != null);
        // The menu takes a tap only once it has come to rest.
        idle(menu.getDialogImpl().getEnterAnimationDuration());
        View row = (View) find(menu.getDialogView(), item).getParent();
        View list = (View) row.getParent();
        long now = SystemClock.uptimeMillis();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("menu closed", () -> !menu.isShow());
        idle(100);
    }

    /**
     * Waits for a tip with this text. A tip shown while another is still up reuses that dialog, so
     * the message now showing is read as well as the log of dialogs.
     */
    static void tip(String text) {
        waitFor("tip " + text, () -> wasShown(text) || text.equals(String.valueOf(WaitDialog.getMessage())));
    }

    /** Taps OK on the confirm dialog now showing. */
    static void confirm() {
        MessageDialog dialog = dialog(MessageDialog.class);
        dialog.getDialogImpl().btnSelectPositive.performClick();
        idle(100);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The path the activity last handed the video player. */
    static String played(Activity activity) {
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        return play.getStringExtra(VideoPlayActivity.VIDEO_KEY);
    }

    /**
     * Checks that the activity last started a chooser around a share of exactly these streams,
     * and gives that share.
     */
    static Intent shared(Activity activity, Uri... uris) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (uris.length == 1) {
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(uris[0], share.getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(List.of(uris), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        return share;
    }
}
