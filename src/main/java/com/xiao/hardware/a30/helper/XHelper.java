package com.xiao.hardware.a30.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;
import android.util.Size;

import com.xiao.hardware.a30.RAApplication;

import java.util.Arrays;
import java.util.Locale;

public class XHelper {

    /**
     * Hours, minutes and seconds with two digits each: 5000 gives 00:00:05 and 3723000 gives
     * 01:02:03. A negative time counts as zero.
     */
    public static String getDurationText(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The phone's locale as a LANGUAGE: Chinese in Taiwan, Hong Kong, Macao or traditional script
     * gives L_CHINESE_TW, other Chinese L_CHINESE, Russian L_RUSSIAN, anything else L_ENGLISH.
     */
    public static RAConfig.LANGUAGE getSystemLanLanguage() {
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            if ("Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return RAConfig.LANGUAGE.L_CHINESE_TW;
            }
            return RAConfig.LANGUAGE.L_CHINESE;
        }
        if ("ru".equals(locale.getLanguage())) {
            return RAConfig.LANGUAGE.L_RUSSIAN;
        }
        return RAConfig.LANGUAGE.L_ENGLISH;
    }

    /**
     * 屏幕尺寸（像素）
     */
    public static Size getScreenSize() {
        DisplayMetrics dm = RAApplication.getAppContext().getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * True when the phone's active network goes over WLAN.
     */
    public static boolean isConnectWLAN() {
        ConnectivityManager manager = (ConnectivityManager) RAApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Only the types listed in RAConfig.SUPPORT_DEV_TYPES are supported; null is not.
     */
    public static boolean supportVerification(String devType) {
        return devType != null && Arrays.asList(RAConfig.SUPPORT_DEV_TYPES).contains(devType);
    }
}
