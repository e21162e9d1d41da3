/*
 * Saves the chosen UI language as a LANGUAGE ordinal in a private SharedPreferences file named
 * after the package plus ".config". The preferences are opened when the class loads, so the
 * application context must exist before the class is first used.
 */
package com.xiao.hardware.a30.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiao.hardware.a30.RAApplication;

public class ShareHelper {
    private static final SharedPreferences share = RAApplication.getAppContext().getSharedPreferences(RAApplication.getAppContext().getPackageName() + ".config", Context.MODE_PRIVATE);
    private static final String SHARE_LANGUAGE_KEY = "share.language.key";
    public static RAConfig.LANGUAGE getLanguage() {
        // -1 marks "never saved". That value, or an ordinal outside the current enum, falls back
        // to the system language.
        int index = share.getInt(SHARE_LANGUAGE_KEY, -1);
        RAConfig.LANGUAGE language;
        if (index >= 0 && index < RAConfig.LANGUAGE.values().length) {
            language = RAConfig.LANGUAGE.values()[index];
        } else {
            language = XHelper.getSystemLanLanguage();
        }
        return language;
    }

    public static void setLanguage(RAConfig.LANGUAGE language) {
        // commit writes synchronously before returning. A null language throws when ordinal() is
        // called.
        share.edit().putInt(SHARE_LANGUAGE_KEY, language.ordinal()).commit();
    }
}
