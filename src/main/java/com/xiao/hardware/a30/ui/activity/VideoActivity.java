/*
 * Shows the device's videos in a grid, opens one at a time on a detail page, and lets the user
 * select, share or delete them from a bottom menu. showVideos loads the list from VideosHelper
 * into the adapter, and tapping a grid item sets show_video_index before showVideo swaps the grid
 * for the detail layout. mVideoFiles and show_video_index are shared by the swipe handler,
 * showVideo and playDetailsVideo, which all check them against each other. onInterceptBack closes
 * the detail page before back can leave the activity.
 */
package com.xiao.hardware.a30.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.adapter.VideoAdapter;
import com.xiao.hardware.a30.base.BaseActivity;
import com.xiao.hardware.a30.bean.VideoDetails;
import com.xiao.hardware.a30.bean.VideoUri;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.VideosHelper;
import com.xiao.hardware.a30.helper.XHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends BaseActivity implements View.OnClickListener{
    private View video_titlebar_back;
    private TextView video_titlebar_title;
    private View video_titlebar_menu;
    private GridView video_gridview;
    private View video_nothing_layout;
    private View video_nothing_search;
    private View video_detailed_layout;
    private View video_detailed_info;
    private ImageView video_detailed_image;
    private TextView video_detailed_filename;
    private TextView video_detailed_duration;
    private TextView video_detailed_capturetime;
    private TextView video_detailed_resolution;
    private TextView video_detailed_filesize;
    private TextView video_detailed_storage;
    private View video_detailed_play;
    /**
     * The list currently on screen, replaced on every showVideos call; null or empty means nothing
     * is loaded, and every reader checks for that first.
     */
    private List<VideoUri> mVideoFiles;
    private VideoAdapter mVideoAdapter;

    /**
     * Starts at -1 until a grid item is tapped; showVideo and playDetailsVideo ignore any value
     * outside the list, so -1 does nothing.
     */
    private int show_video_index = -1;


    @Override
    protected void onInitView() {
        video_titlebar_back = findViewById(R.id.video_titlebar_back);
        video_titlebar_title = findViewById(R.id.video_titlebar_title);
        video_titlebar_menu = findViewById(R.id.video_titlebar_menu);
        video_gridview = findViewById(R.id.video_gridview);
        video_nothing_layout = findViewById(R.id.video_nothing_layout);
        video_nothing_search = findViewById(R.id.video_nothing_search);
        video_detailed_layout = findViewById(R.id.video_detailed_layout);
        video_detailed_info = findViewById(R.id.video_detailed_info);
        video_detailed_image = findViewById(R.id.video_detailed_image);
        // Tells swipe from tap by the horizontal distance between the down and up positions;
        // returning true consumes the gesture so that ACTION_UP reaches this listener.
        video_detailed_image.setOnTouchListener(new View.OnTouchListener() {
            private float downX,upX;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    downX = event.getX();
                }else if (event.getAction() == MotionEvent.ACTION_UP){
                    upX = event.getX();
                    // Anything over 25 pixels counts as a swipe: down at 300 and up at 250 is 50,
                    // and since downX is larger (finger moved left) the next video is shown.
                    if (Math.abs(downX - upX) > 25){   //左右滑动
                        if (mVideoFiles == null) return true;    //如果视频正在加载中或没有，不进行任何操作
                        // With a single video, a swipe changes nothing.
                        if (mVideoFiles.size() > 1){
                            if (downX > upX){
                                show_video_index++;
                            }else {
                                show_video_index--;
                            }
                            // Wraps both ends: with 3 videos, swiping back from index 0 gives -1,
                            // which becomes 2, and swiping forward from 2 gives 3, which becomes
                            // 0.
                            show_video_index = show_video_index < 0 ? mVideoFiles.size()-1:show_video_index;
                            show_video_index = show_video_index < mVideoFiles.size() ? show_video_index:0;
                            showVideo();
                        }
                    }else{  //点击
                        // A short tap toggles the info panel over the preview instead of
                        // navigating.
                        video_detailed_info.setVisibility(video_detailed_info.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);  //显示大图的信息
                    }
                }
                return true;
            }
        });
        video_detailed_filename = findViewById(R.id.video_detailed_filename);
        video_detailed_duration = findViewById(R.id.video_detailed_duration);
        video_detailed_resolution = findViewById(R.id.video_detailed_resolution);
        video_detailed_capturetime = findViewById(R.id.video_detailed_capturetime);
        video_detailed_filesize = findViewById(R.id.video_detailed_filesize);
        video_detailed_storage = findViewById(R.id.video_detailed_storage);
        video_detailed_play = findViewById(R.id.video_detailed_play);
        video_detailed_play.setOnClickListener(this);
        // Runs once, after layout has produced params, to make the play button square at one sixth
        // of the screen width (1080 wide gives 180 by 180). If params are still null it stays
        // registered and retries on the next layout. Otherwise it removes itself before
        // setLayoutParams, so the relayout that call causes does not run it again.
        video_detailed_play.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (video_detailed_play.getLayoutParams() == null) return;
                video_detailed_play.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams params = video_detailed_play.getLayoutParams();
                params.width = (int) (XHelper.getScreenSize().getWidth() / 6f);
                params.height = params.width;
                video_detailed_play.setLayoutParams(params);
            }
        });
        video_titlebar_back.setOnClickListener(this);
        video_titlebar_menu.setOnClickListener(this);
        video_nothing_search.setOnClickListener(this);
    }

    @Override
    protected void onInitData() {
        showVideos();
    }

    //点击系统返回键调用
    @Override
    public void onBackPressed() {
        // While the detail page is open, back only returns to the grid; the activity closes on a
        // later press.
        if (onInterceptBack()) return;  //拦截以下操作
        super.onBackPressed();     //执行系统默认点击返回键操作
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.video_titlebar_back:
            {
                // The title bar back arrow follows the same rule as the system back key.
                if (!onInterceptBack()){
                    finish();   //关闭Activity
                }
                break;
            }
            case R.id.video_titlebar_menu:
            {
                showMenu();
                break;
            }
            case R.id.video_nothing_search:
            {
                // Rescans the videos, so files added since the last scan appear.
                showVideos();
                tipSuccess(R.string.media_search_message);
                break;
            }
            case R.id.video_detailed_play:
            {
                playDetailsVideo();
                // The detail page is closed half a second after the player starts, so returning
                // from the player lands on the grid.
                mHandler.postDelayed(()->{
                    onInterceptBack();
                },500);
                break;
            }
        }
    }

    //显示视频
    private void showVideos(){
        // Reloads the list on every call; the adapter and its item click listener are created only
        // the first time, and later calls just pass the adapter the new list.
        mVideoFiles = VideosHelper.getVideos();
        if (mVideoFiles != null && mVideoFiles.size() > 0){
            video_gridview.setVisibility(View.VISIBLE);
            video_nothing_layout.setVisibility(View.GONE);
            // Both branches hide the detail page, so a refresh after deleting always leaves the
            // detail view.
            video_detailed_layout.setVisibility(View.GONE);
            if (mVideoAdapter == null){
                mVideoAdapter = new VideoAdapter(this);
                video_gridview.setAdapter(mVideoAdapter);
                video_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        show_video_index = position;
                        showVideo();
                    }
                });
            }
            mVideoAdapter.setVideoFiles(mVideoFiles);
        }else{
            video_gridview.setVisibility(View.GONE);
            video_nothing_layout.setVisibility(View.VISIBLE);
            video_detailed_layout.setVisibility(View.GONE);
        }
    }

    //拦截返回按键事件
    private boolean onInterceptBack(){
        // Restores the title and menu that showVideo replaced or hid.
        if (video_detailed_layout.getVisibility() == View.VISIBLE){     //如果在查看视频详细页
            video_detailed_layout.setVisibility(View.GONE);
            video_titlebar_title.setText(getStringValue(R.string.media_title_video_message));
            video_titlebar_menu.setVisibility(View.VISIBLE);
            video_gridview.setVisibility(View.VISIBLE);
            return true;    //把它拦截了
        }
        return false;
    }


    //显示ShowMedia视频
    private void showVideo(){
        // Guards against an empty list or a stale index, for example after a refresh shrinks the
        // list.
        if (mVideoFiles == null || mVideoFiles.size() <= 0) return;
        if (show_video_index < 0 || show_video_index >= mVideoFiles.size()) return;
        video_titlebar_menu.setVisibility(View.GONE);
        video_gridview.setVisibility(View.GONE);
        video_detailed_layout.setVisibility(View.VISIBLE);
        // Shows the 1-based position, so index 0 of 5 reads "1 / 5".
        video_titlebar_title.setText((show_video_index+1) + " / " + mVideoFiles.size());
        // Glide loads a frame from the video's uri into the preview and falls back to the
        // placeholder image if loading fails.
        Glide.with(this).load(mVideoFiles.get(show_video_index).video_uri).error(R.mipmap.ic_video_placeholder).into(video_detailed_image);
        // Details are fetched fresh for each video shown; the size is passed through FileHelper
        // for display.
        VideoDetails details = VideosHelper.getVideoDetails(mVideoFiles.get(show_video_index));
        video_detailed_filename.setText(details.video_name);
        video_detailed_duration.setText(details.video_duration);
        video_detailed_capturetime.setText(details.video_time);
        video_detailed_resolution.setText(details.video_resolution);
        video_detailed_filesize.setText(FileHelper.getFileSize(details.video_size));
        video_detailed_storage.setText(details.video_storage);
    }

    //播放视频
    private void playDetailsVideo(){
        // Same guards as showVideo, since this is reached from the play button's click.
        if (mVideoFiles == null || mVideoFiles.size() <= 0) return;
        if (show_video_index < 0 || show_video_index >= mVideoFiles.size()) return;
        Intent intent = new Intent(this, VideoPlayActivity.class);
        // The player is given the video's file path, read from its MediaStore details.
        intent.putExtra(VideoPlayActivity.VIDEO_KEY,VideosHelper.getVideoDetails(mVideoFiles.get(show_video_index)).video_storage);
        startActivity(intent);
    }


    //显示视频菜单
    private void showMenu(){
        // The first entry's label is chosen when the menu opens: "deselect" if every video is
        // already selected, otherwise "select".
        BottomMenu.show(new String[]{
                (mVideoAdapter != null && mVideoAdapter.isAllSelected())? getStringValue(R.string.gallery_menu_deselect) : getStringValue(R.string.gallery_menu_select),
                getStringValue(R.string.gallery_menu_share),
                getStringValue(R.string.gallery_menu_delete)
        }).setMessage(getStringValue(R.string.media_title_video_message) + "\n").setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
            @Override
            public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                // Entries are matched by position: 0 toggles select-all, 1 shares, 2 deletes.
                if (index == 0){
                    if (mVideoAdapter != null) {
                        if (mVideoAdapter.isAllSelected()){
                            mVideoAdapter.deselectAll();    //全不选
                        }else{
                            mVideoAdapter.selectAll();    //全选
                        }
                    }
                }else if (index == 1){
                    onShareSelectedAction();
                }else if (index == 2){
                    showDelete();   //删除视频
                }
                return false;
            }
        });
    }

    //执行分享的具体操作
    private void onShareSelectedAction(){
        // Sharing needs at least one selected video.
        if (mVideoAdapter == null || mVideoAdapter.getSelectVideoFiles().size() <= 0){
            tipFailed(R.string.media_title_share_message_1);
            return;
        }
        List<VideoUri> videoFiles = mVideoAdapter.getSelectVideoFiles();
        // Ten or more selected videos are refused with a message rather than shared.
        if (videoFiles.size() > 9){
            tipFailed(R.string.media_title_share_message_2);
            return;
        }
        Intent share = new Intent();
        if (videoFiles.size() == 1){
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, videoFiles.get(0).video_uri);
            share.setType("video/mp4");
        }else{
            ArrayList<Uri> videoUris = new ArrayList<>();
            for (VideoUri video : videoFiles){
                videoUris.add(video.video_uri);
            }
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,videoUris);
            share.setType("video/*");
        }
        // The chooser lets the user pick the receiving app, titled with the video section name.
        startActivity(Intent.createChooser(share,getStringValue(R.string.media_title_video_message)));
    }

    //显示确定删除消息对话框
    private void showDelete(){
        // Nothing is deleted without a selection, and the confirm dialog is skipped entirely in
        // that case.
        if (mVideoAdapter == null || mVideoAdapter.getSelectVideoFiles().size() <= 0){
            tipFailed(R.string.media_title_delete_message_1);
            return;
        }
         MessageDialog.build().setTitle(getStringValue(R.string.media_delete_title)).setMessage(getStringValue(R.string.media_delete_message)).setOkButton(getStringValue(R.string.media_delete_ok), new OnDialogButtonClickListener<MessageDialog>() {
             @Override
             public boolean onClick(MessageDialog baseDialog, View v) {
                 // Deletion runs on a new thread while the wait dialog is up; the grid refresh is
                 // posted through mHandler rather than called from this worker thread.
                 new Thread(()->{
                     WaitDialog.show("");
                     if (mVideoAdapter != null){
                         mVideoAdapter.deleteSelectedFiles();
                     }
                     WaitDialog.dismiss();
                     tipSuccess(R.string.media_delete_tip_message);
                     mHandler.post(()->{
                         showVideos();
                     });
                 }).start();
                 return false;
             }
         }).setCancelButton(getStringValue(R.string.media_delete_cancel)).show();
    }


    @Override
    protected int onLayout() {
        // Supplies the layout whose views onInitView looks up by id.
        return R.layout.activity_video;
    }
}
