/*
 * Runs the home screen's camera work against CameraStandIn objects created at 127.0.0.x through
 * PhoneSupport's camera helper. It covers search, connection, clock sync and frame display, and
 * the refusal of unsupported, empty or silent cameras. It also covers a refused control link,
 * disconnects, calibration, the zoom, scene and palette popups, and switching between two cameras.
 * Results show up some time after each action, so the tests poll with waitFor. They read both the
 * log of shown messages and BaseDialog's list of dialogs still running. The popups are opened by
 * clicking their icons and taking Robolectric's latest PopupWindow.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TimeZone;

import standin.camera.CameraStandIn;

/**
 * The camera jobs of the home screen, run against camera stand-ins at 127.0.0.x.
 */
public class HomeCameraTest extends PhoneSupport {

    private static Bitmap frame(HomeActivity home) {
        // The bitmap now in the live video view; the cast expects frames to be set as a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.video_frame_view)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap bitmap) {
        // Copies every pixel row by row, with the stride equal to the width, so that two frames
        // can be compared with Arrays.equals.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static long phoneClock() {
        long now = System.currentTimeMillis();
        // Wall-clock milliseconds shifted by the default zone's offset at that instant, because
        // the camera's clock is expected to hold local time; at +8 hours this adds 8 × 3 600 000 =
        // 28 800 000 ms.
        return now + TimeZone.getDefault().getOffset(now);
    }

    /**
     * The dialog or tip showing now whose text contains text, or null.
     */
    private static BaseDialog showing(String text) {
        // Only dialogs still showing count, unlike wasShown, which searches the log of everything
        // shown so far.
        for (BaseDialog dialog : BaseDialog.getRunningDialogList()) {
            if (dialog.isShow() && describe(dialog).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    private static void waitForShown(String text) {
        waitFor(text, () -> wasShown(text));
    }

    /**
     * Clicks a menu icon and returns the content of the popup it opens.
     */
    private static View open(HomeActivity home, int icon) {
        home.findViewById(icon).performClick();
        // Lets the popup open before the latest PopupWindow is read.
        idle(50);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static int image(View view) {
        // The resource id the drawable was built from, so the focus and normal icon states can be
        // told apart by id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static void assertNotConnected(HomeActivity home) {
        // Clearing the log makes sure the message comes from this click; without a camera link the
        // blank icon answers with it.
        shown.clear();
        home.findViewById(R.id.home_blank_icon).performClick();
        assertTrue(wasShown("Not connected to a camera"));
    }

    @Test
    public void startFindsConnectsSyncsAndPlaysTheCamera() {
        // The model string decides support: HT-C18 is accepted, while the 35mm type and an empty
        // model are refused in later tests.
        CameraStandIn camera = camera("127.0.0.2", "HT-C18");
        HomeActivity home = startPlaying();
        // startPlaying has already run the search, so its tip is in the log.
        assertTrue(wasShown("Searching for cameras"));
        assertEquals(View.GONE, home.findViewById(R.id.home_video_play_image).getVisibility());
        // Connecting set the camera clock to local time, within 3 seconds.
        assertEquals(phoneClock(), camera.getTime(), 3000);
        Bitmap frame = frame(home);
        assertEquals(CameraStandIn.WIDTH, frame.getWidth());
        assertEquals(CameraStandIn.HEIGHT, frame.getHeight());
        // the camera's colours, so the RGBA bytes went into the bitmap in the right order
        assertEquals(Integer.toHexString(CameraStandIn.pixel(0, 0, 0)), Integer.toHexString(frame.getPixel(0, 0)));
        // Keeps a copy of this frame; waiting for a later one that differs shows the stream keeps
        // running rather than showing one still.
        int[] first = pixels(frame);
        waitFor("the next frames", () -> !Arrays.equals(first, pixels(frame(home))));
    }

    @Test
    public void withoutWlanTheWlanDialogShowsAndTheSearchStartsWhenItComesBack() {
        // While WLAN is off the search must not start; turning it on must start the search and
        // close the No WLAN dialog.
        setWlan(false);
        start(HomeActivity.class, null);
        assertTrue(wasShown("No WLAN"));
        assertFalse(wasShown("Searching"));
        setWlan(true);
        waitForShown("Searching for cameras");
        assertNull(showing("No WLAN"));
    }

    @Test
    public void withNoCameraTheSearchFailsAndItsOkSearchesAgain() {
        start(HomeActivity.class, null);
        // With no camera created the search ends in this dialog, and the searching dialog is gone
        // by then.
        waitFor("the search-failed dialog", () -> showing("No camera found") != null);
        assertNull(showing("Searching"));
        ((MessageDialog) showing("No camera found")).getDialogImpl().btnSelectPositive.performClick();
        // The dialog's OK starts the search again.
        waitFor("a second search", () -> showing("Searching for cameras") != null);
    }

    @Test
    public void aCameraOfAnUnsupported35mmTypeIsReleasedAndSets35mmZoomIcons() {
        // This model is refused, yet its type still switches the zoom popup to the 35mm icons,
        // with 1x in focus.
        camera("127.0.0.2", "HT-OA12-35");
        HomeActivity home = start(HomeActivity.class, null);
        waitForShown("Unsupported camera");
        assertNotConnected(home);
        View zoom = open(home, R.id.home_ezoom_icon);
        assertEquals(R.mipmap.ic_popup_zoom_35mm_1x_focus, image(zoom.findViewById(R.id.popup_ezoom_1x)));
        assertEquals(R.mipmap.ic_popup_zoom_35mm_7x_normal, image(zoom.findViewById(R.id.popup_ezoom_7x)));
    }

    @Test
    public void aCameraWithoutInformationIsReleased() {
        // An empty model is treated as unreadable information.
        camera("127.0.0.2", "");
        HomeActivity home = start(HomeActivity.class, null);
        waitForShown("Camera information: Could not read");
        assertNotConnected(home);
    }

    @Test
    public void aCameraSilentPastTheInfoTimeoutIsReleasedWithTheTimeoutTipAlone() {
        // The camera stays silent; after the timeout tip, two more seconds pass to show that no
        // information error and no disconnect dialog follow.
        camera("127.0.0.2", "HT-C18").setSilent(true);
        HomeActivity home = start(HomeActivity.class, null);
        waitForShown("did not send its information in time");
        idle(2000);
        assertFalse(wasShown("Camera information"));
        assertFalse(wasShown("Camera disconnected"));
        assertNotConnected(home);
    }

    @Test
    public void aCameraRefusingTheControlLinkGetsTheConnectionFailedDialog() {
        // The control link is refused, which gives the Connection failed dialog and leaves no
        // link.
        camera("127.0.0.2", "HT-C18").stopControl();
        HomeActivity home = start(HomeActivity.class, null);
        waitForShown("Connection failed");
        assertNotConnected(home);
    }

    @Test
    public void aCameraSwitchedOffGivesTheDisconnectDialogAndThePlayButtonBack() {
        CameraStandIn camera = camera("127.0.0.2", "HT-C18");
        HomeActivity home = startPlaying();
        // Stopping the camera mid-stream must bring the disconnect dialog and make the play button
        // visible and clickable again.
        camera.stop();
        waitForShown("Camera disconnected");
        View play = home.findViewById(R.id.home_video_play_image);
        waitFor("the play button", () -> play.getVisibility() == View.VISIBLE && play.isClickable());
        assertNotConnected(home);
    }

    @Test
    public void blankCorrectionIsDoneByTheCameraWithItsTip() {
        CameraStandIn camera = camera("127.0.0.2", "HT-C18");
        HomeActivity home = startPlaying();
        // The camera does the calibration, counted as exactly one request.
        home.findViewById(R.id.home_blank_icon).performClick();
        waitForShown("Calibration done");
        assertEquals(1, camera.getBlankCount());
    }

    @Test
    public void zoomScenePalettePopupsShowTheCameraValueAndSendTheChosenOne() {
        CameraStandIn camera = camera("127.0.0.2", "HT-C18");
        // Set before connecting, so the popups must show what was read from the camera: zoom 2
        // shows as 3x, scene 1 as city and palette 4 as iron. The clicks below send 5x as 4,
        // custom 2 as 4 and rainbow as 3.
        camera.setZoom(2);
        camera.setScene(1);
        camera.setPalette(4);
        HomeActivity home = startPlaying();

        View zoom = open(home, R.id.home_ezoom_icon);
        waitFor("the camera's zoom", () -> image(zoom.findViewById(R.id.popup_ezoom_3x)) == R.mipmap.ic_popup_zoom_25mm_3x_focus);
        zoom.findViewById(R.id.popup_ezoom_5x).performClick();
        waitFor("zoom 5x on the camera", () -> camera.getZoom() == 4);

        View scene = open(home, R.id.home_scene_icon);
        waitFor("the camera's scene", () -> image(scene.findViewById(R.id.popup_scene_city_select)) == R.mipmap.ic_popup_scene_select_focus);
        scene.findViewById(R.id.popup_scene_custom2).performClick();
        waitFor("scene custom 2 on the camera", () -> camera.getScene() == 4);

        View palette = open(home, R.id.home_palette_icon);
        waitFor("the camera's palette", () -> image(palette.findViewById(R.id.popup_palette_iron_select)) == R.mipmap.ic_popup_palette_select_focus);
        palette.findViewById(R.id.popup_palette_rainbow).performClick();
        waitFor("palette rainbow on the camera", () -> camera.getPalette() == 3);
    }

    @Test
    public void settingsSyncTimeSearchAndDeviceListSwitchCameras() {
        CameraStandIn[] cameras = {camera("127.0.0.2", "HT-C18"), camera("127.0.0.3", "HT-AM01")};
        HomeActivity home = startPlaying();
        // Which of the two cameras gets linked is not fixed, so the one whose clock was synced is
        // taken as connected.
        CameraStandIn connected = cameras[0].getTime() > 0 ? cameras[0] : cameras[1];
        CameraStandIn other = connected == cameras[0] ? cameras[1] : cameras[0];

        // Zeroing its clock lets the wait below see a fresh sync from the menu.
        connected.setTime(0);
        open(home, R.id.home_setting_icon).findViewById(R.id.popup_setting_synctime).performClick();
        waitFor("the camera's clock", () -> Math.abs(connected.getTime() - phoneClock()) < 3000);

        open(home, R.id.home_setting_icon).findViewById(R.id.popup_setting_search).performClick();
        // A search while linked is refused.
        assertTrue(wasShown("Already connected to a camera"));

        // Both cameras are listed in either order, so the row holding the other host is found by
        // its text.
        ListView list = devices(home);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        int position = text(row, R.id.device_item_host).equals(other.getHost()) ? 0 : 1;
        row = list.getChildAt(position);
        // The unlinked camera's row shows the normal icon; clicking it switches the link, seen
        // once that camera's clock is synced and a frame is shown.
        assertEquals(R.mipmap.ic_popup_setting_select_normal, image(row.findViewById(R.id.device_item_state)));
        assertEquals(other.getHost(), text(row, R.id.device_item_host));
        assertEquals(other == cameras[0] ? "HT-C18" : "HT-AM01", text(row, R.id.device_item_name));
        list.performItemClick(row, position, position);
        waitFor("the other camera's video", () -> other.getTime() > 0 && frame(home) != null);

        list = devices(home);
        // Reopened, the list marks the new camera's row with the focus icon.
        assertEquals(R.mipmap.ic_popup_setting_select_focus, image(list.getChildAt(position).findViewById(R.id.device_item_state)));
        // The device list is a BottomDialog; a search started from it must run again and still
        // list both cameras.
        BottomDialog dialog = (BottomDialog) showing("BottomDialog");
        shown.clear();
        dialog.getCustomView().findViewById(R.id.popup_devices_search).performClick();
        waitFor("a new search", () -> wasShown("Searching for cameras"));
        waitFor("the search's end", () -> showing("Searching") == null);
        assertEquals(2, devices(home).getCount());
        // Confirm closes the list.
        dialog.getCustomView().findViewById(R.id.popup_devices_confirm).performClick();
        waitFor("the list closed", () -> showing("BottomDialog") == null);
    }

    /**
     * Opens Settings > devices and returns its list once laid out.
     */
    private static ListView devices(HomeActivity home) {
        // Reuses the list when it is already showing; otherwise it opens it from Settings.
        if (showing("BottomDialog") == null) {
            open(home, R.id.home_setting_icon).findViewById(R.id.popup_setting_devices).performClick();
        }
        waitFor("the device list", () -> showing("BottomDialog") != null);
        ListView list = ((BottomDialog) showing("BottomDialog")).getCustomView().findViewById(R.id.popup_devices_listview);
        // Waits until every adapter row has a view and at least one exists, so getChildAt can
        // reach every row.
        waitFor("its rows", () -> list.getChildCount() == list.getCount() && list.getCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
