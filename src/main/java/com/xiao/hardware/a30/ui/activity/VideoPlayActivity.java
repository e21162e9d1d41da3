/*
 * Plays one local video file, whose path arrives in an intent extra, in a full-screen player view.
 * onInitData checks the path before play starts the player. Focus changes re-apply immersive mode,
 * and back and pause are passed to the player so that it leaves full screen and stops.
 */
package com.xiao.hardware.a30.ui.activity;

import android.text.TextUtils;
import android.view.View;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.base.BaseActivity;

import java.io.File;

public class VideoPlayActivity extends BaseActivity {

    /**
     * GalleryActivity.playVideo puts the file path under this key.
     */
    public static String VIDEO_KEY = "VIDEO_PLAY_PATH";
    private JzvdStd myJzvdStd;
    private String mVideoPath = "";

    /**
     * 初始化控件
     **/
    @Override
    protected void onInitView() {
        myJzvdStd = findViewById(R.id.video_jzvd);
    }

    /**
     * 初始化数据
     **/
    @Override
    protected void onInitData() {
        // Missing extra, empty path or a file that does not exist each show a message and close
        // the screen before any player setup.
        if(!getIntent().hasExtra(VIDEO_KEY)){
            show("未携带视频路径参数");
            finish();
            return;
        }

        String aPath = getIntent().getStringExtra(VIDEO_KEY);
        if(TextUtils.isEmpty(aPath)){
            show("视频路径参数为空");
            finish();
            return;
        }

        if(!new File(aPath).exists()){
            show("视频文件不存在，播放失败");
            finish();
            return;
        }
        mVideoPath = aPath;
        play();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again on each focus gain, because dialogs or system bars can
        // clear them.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();//获取当前界面的顶级View
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
            if (decorView != null) {
                int immersiveOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏虚拟按键（比如：全面屏手机的三个按键）
                        | View.SYSTEM_UI_FLAG_FULLSCREEN //隐藏状态栏
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY //粘性沉浸模式
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(immersiveOptions);
            }
        }
    }

    private void play(){
        File videoFile = new File(mVideoPath);
        // The file name is passed as the player title, and the full path is the source.
        myJzvdStd.setUp(videoFile.getPath() , videoFile.getName());
        myJzvdStd.startVideo();
    }
    @Override
    public void onBackPressed() {
        // The player handles back first, such as leaving full screen; only otherwise does the
        // activity close.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops playback when the screen loses the foreground.
        Jzvd.releaseAllVideos();
    }

    @Override
    protected int onLayout() {
        return R.layout.activity_play;
    }
}
