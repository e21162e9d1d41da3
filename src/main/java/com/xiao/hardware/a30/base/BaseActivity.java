/*
 * Shared base for the app's screens. A main-looper Handler hands each message to the overridable
 * onHandlerMessage. Every user-facing string goes through getStringValue, which builds a context
 * for the saved language on each call, so a language change applies at once. Toasts, tip dialogs
 * and message dialogs are built on those strings. One wake lock per activity is created on first
 * use and reused.
 */
package com.xiao.hardware.a30.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.xiao.hardware.a30.helper.RAConfig;
import com.xiao.hardware.a30.helper.ShareHelper;

import java.util.Locale;

/**
 * Every screen sets its layout from onLayout, then runs onInitView and onInitData. Text is read in
 * the language the user chose, whatever the phone's own locale is.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Runs on the main looper and passes each message to onHandlerMessage.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so subclasses can touch views in onHandlerMessage even when
        // messages are sent from other threads.
        @Override
        public void handleMessage(@NonNull Message msg) {
            onHandlerMessage(msg);
        }
    };
    private PowerManager.WakeLock mWakeLock;//连接设备期间保持屏幕常亮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before onInitView, so that its findViewById calls find the views;
        // onInitData runs last, when the views exist.
        super.onCreate(savedInstanceState);
        setContentView(onLayout());
        onInitView();
        onInitData();
    }

    protected abstract int onLayout();

    protected abstract void onInitView();

    protected abstract void onInitData();

    /**
     * Does nothing by default; only subclasses that send messages override it.
     */
    protected void onHandlerMessage(Message msg) {
    }

    /**
     * A short toast; callable from any thread, such as the player's callbacks.
     */
    public void show(String message) {
        // Posted to the UI thread because a Toast needs a thread with a looper, which background
        // threads lack.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    public void tipSuccess(int resId) {
        TipDialog.show(getStringValue(resId), WaitDialog.TYPE.SUCCESS);
    }

    public void tipFailed(int resId) {
        TipDialog.show(getStringValue(resId), WaitDialog.TYPE.ERROR);
    }

    /**
     * 读取用户选择语言的字符串
     */
    public String getStringValue(int resId) {
        // The language is read again on each call rather than cached, so text follows the latest
        // choice.
        return getLanguageContext(this, ShareHelper.getLanguage()).getString(resId);
    }

    /**
     * A context whose resources answer in the given language: English, simplified Chinese,
     * traditional Chinese or Russian, as HomeActivity maps them.
     */
    public Context getLanguageContext(Context context, RAConfig.LANGUAGE language) {
        // Any other value, including null, falls back to English.
        Locale locale = Locale.ENGLISH;
        if (language == RAConfig.LANGUAGE.L_CHINESE) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language == RAConfig.LANGUAGE.L_CHINESE_TW) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (language == RAConfig.LANGUAGE.L_RUSSIAN) {
            // Locale has no built-in constant for Russian.
            locale = new Locale("ru", "RU");
        }
        // Works on a copy, so the activity's own configuration and locale are left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Every text argument is a string resource id, translated through getStringValue.
     */
    public void show_message_dialog(int title, int message, int ok, OnDialogButtonClickListener<MessageDialog> okListener,
                                    int cancel, OnDialogButtonClickListener<MessageDialog> cancelListener, boolean cancelable) {
        MessageDialog.build()
                .setTitle(getStringValue(title))
                .setMessage(getStringValue(message))
                .setOkButton(getStringValue(ok), okListener)
                .setCancelButton(getStringValue(cancel), cancelListener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * 保持屏幕常亮，直到 releaseWakeLock。重复调用只持有一次。
     */
    public void acquireWakeLock() {
        // Created lazily; the tag carries the subclass name, so each screen's lock can be told
        // apart.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "a30:" + getClass().getSimpleName());
        }
        // Wake locks count references by default, so without this check a second acquire would
        // need two releases.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // A no-op when the lock was never created or is not held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
