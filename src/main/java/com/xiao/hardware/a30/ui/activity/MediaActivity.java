/*
 * Media hub screen with three tappable areas: the title area closes the screen, and the gallery
 * and video areas each open their own screen. onLayout supplies the layout, and onInitView makes
 * the activity itself the single click listener for all three.
 */
package com.xiao.hardware.a30.ui.activity;

import android.content.Intent;
import android.view.View;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.base.BaseActivity;

/**
 * 媒体中心
 */
public class MediaActivity extends BaseActivity implements View.OnClickListener {

    private View media_title_layout, media_gallery_layout, media_video_layout;

    @Override
    protected int onLayout() {
        return R.layout.activity_media;
    }

    @Override
    protected void onInitView() {
        media_title_layout = findViewById(R.id.media_title_layout);
        media_gallery_layout = findViewById(R.id.media_gallery_layout);
        media_video_layout = findViewById(R.id.media_video_layout);

        media_title_layout.setOnClickListener(this);
        media_gallery_layout.setOnClickListener(this);
        media_video_layout.setOnClickListener(this);
    }

    @Override
    protected void onInitData() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Dispatches on the clicked view's id: the title area only calls finish(), while the other
        // two start PictureActivity or VideoActivity on top of this screen, which stays on the
        // back stack.
        switch (v.getId()) {
            case R.id.media_title_layout:
                finish();
                break;
            case R.id.media_gallery_layout:
                intent = new Intent(MediaActivity.this, PictureActivity.class);
                startActivity(intent);
                break;
            case R.id.media_video_layout:
                intent = new Intent(MediaActivity.this, VideoActivity.class);
                startActivity(intent);
                break;
        }
    }
}
