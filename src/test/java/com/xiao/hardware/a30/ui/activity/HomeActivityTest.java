/*
 * Checks the home screen's start-up, its menu labels in each language, and the screens its buttons
 * open, using PhoneSupport to start activities and read the log of shown dialogs. Language is
 * judged by the Gallery caption alone. A choice made in the Settings popup must hold on a fresh
 * start, and with no choice the default locale decides. The Settings popup is reached by clicking
 * its icon and taking Robolectric's latest PopupWindow.
 */
package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class HomeActivityTest extends PhoneSupport {

    /**
     * The caption every language check compares.
     */
    private static String galleryLabel(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.home_gallery_text)).getText().toString();
    }

    /**
     * Opens Settings from the right menu and clicks one of its rows.
     */
    private static void clickSetting(HomeActivity home, int row) {
        home.findViewById(R.id.home_setting_icon).performClick();
        // Robolectric's application shadow returns the popup just opened, so a row inside it can
        // be clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(row).performClick();
        // Gives the click's work time to settle before the caller starts another activity.
        idle(50);
    }

    @Test
    public void startsWithBothServicesBoundAndTheMenuLabelled() {
        HomeActivity home = start(HomeActivity.class, null);
        // A plain start is expected to bind two services; the shadow counts their connections.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals("Gallery", galleryLabel(home));
        assertEquals("Settings", ((TextView) home.findViewById(R.id.home_setting_text)).getText().toString());
    }

    @Test
    public void eachLanguageChosenInSettingsSwitchesTheMenuAndSurvivesARestart() {
        int[] rows = {R.id.popup_setting_language_chinese, R.id.popup_setting_language_chinese_tw,
                R.id.popup_setting_language_russian, R.id.popup_setting_language_english};
        String[] labels = {"图库", "圖庫", "Галерея", "Gallery"};
        // Each round chooses on one instance and reads the label from a second, fresh start, so
        // the choice must be stored rather than held by the first activity.
        for (int i = 0; i < rows.length; i++) {
            clickSetting(start(HomeActivity.class, null), rows[i]);
            assertEquals(labels[i], galleryLabel(start(HomeActivity.class, null)));
        }
    }

    /**
     * With no language chosen yet, the phone's own locale decides; one the app has no strings
     * for gives English.
     */
    @Test
    public void withoutAChoiceThePhoneLocaleDecides() {
        // The default locale is shared by the whole JVM, so it is restored in finally for the
        // tests that follow.
        Locale phone = Locale.getDefault();
        try {
            Locale[] locales = {Locale.TAIWAN, new Locale("ru", "RU"), Locale.CHINA, Locale.FRANCE};
            String[] labels = {"圖庫", "Галерея", "图库", "Gallery"};
            for (int i = 0; i < locales.length; i++) {
                // Drops any stored choice so that only the locale decides this round.
                clearSettings();
                Locale.setDefault(locales[i]);
                assertEquals(labels[i], galleryLabel(start(HomeActivity.class, null)));
            }
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void settingsVersionShowsTheVersionDialog() {
        clickSetting(start(HomeActivity.class, null), R.id.popup_setting_version);
        // On failure, the message prints the log of what did appear.
        assertTrue(shown.toString(), wasShown("Version: Thermal Camera [ 1.0.2.23 ]"));
    }

    @Test
    public void galleryButtonOpensTheMediaScreens() {
        HomeActivity home = start(HomeActivity.class, null);
        home.findViewById(R.id.home_gallery_icon).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back and MediaActivity is started from it by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());

        MediaActivity media = start(MediaActivity.class, intent);
        media.findViewById(R.id.media_gallery_layout).performClick();
        assertEquals(PictureActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
        media.findViewById(R.id.media_video_layout).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
        // The title bar works as back and finishes the screen.
        media.findViewById(R.id.media_title_layout).performClick();
        assertTrue(media.isFinishing());
    }
}
