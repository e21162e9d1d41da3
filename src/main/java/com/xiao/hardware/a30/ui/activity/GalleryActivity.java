/*
 * Shows the media files that FileHelper returns for the type named in the intent, first as a grid
 * and then one at a time in a viewer laid over it. initMediaFiles loads the list into a
 * MediaAdapter. A grid tap sets mMediaIndex, and showGalleryImage then opens the viewer, where
 * horizontal swipes step through the list with wraparound and taps toggle the info panel. The
 * adapter reports its selection count through onSelectSize, and that count drives the menu's
 * select-all, delete and share actions. Back closes the viewer before it leaves the screen, and
 * pictures can be turned in steps by a Glide transformation that rotates the decoded bitmap.
 */
package com.xiao.hardware.a30.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopTip;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.adapter.MediaAdapter;
import com.xiao.hardware.a30.base.BaseActivity;
import com.xiao.hardware.a30.bean.VideoInfo;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.RAConfig;
import com.xiao.hardware.a30.helper.ShareHelper;
import com.xiao.hardware.a30.helper.XHelper;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseActivity implements View.OnClickListener , MediaAdapter.OnSelectListener {

    /**
     * Required extra: onInitData finishes the activity when it is missing, and its value picks
     * which files are listed and how the viewer and sharing behave.
     */
    public static final String KEY_MEDIA_TYPE   = "con.gallery.MEDIA_TYPE";
    public static final int MEDIA_TYPE_PICTURE  = 1;
    public static final int MEDIA_TYPE_VIDEO    = 2;

    private int                 media_type      = MEDIA_TYPE_PICTURE;
    private View mMediaTitleBack,mMediaTipSearch,mMediaTitleMenu,mMediaTipView;
    private TextView mMediaTitleView;
    private GridView mMediaGridView;
    private MediaAdapter mMediaAdapter;

    // 相册文件列表
    private int                 mSelectSize     = 0;
    /**
     * Position in mMediaFiles of the file shown in the viewer; it stays -1 until a grid item is
     * tapped, and swipes keep it inside the list by wrapping around.
     */
    private int                 mMediaIndex     = -1;
    /**
     * Replaced on every rescan; when it is null or empty, the search tip is shown instead of the
     * grid.
     */
    private List<File>          mMediaFiles     ;
    private View                mMediaGalleryView, mMediaGalleryRotateView;
    private ImageView mMediaGalleryImageView,mMediaGalleryPlayView;

    /**
     * X positions of the last touch-down and touch-up on the viewer image, compared to tell a
     * swipe from a tap.
     */
    private float               downX           , upX;
    private View mGalleryInfoLayout;
    private TextView            mGalleryInfoFilename,mGalleryInfoCaptime,mGalleryInfoDuration
            ,mGalleryInfoResolution,mGalleryInfoFileSize,mGalleryInfoStorage;
    private View mGalleryInfoCaptimeLayout,mGalleryInfoDurationLayout;
    // 旋转角度
    private RAConfig.ROTATE    mPictureRotate  = RAConfig.ROTATE.R0;
    /*********************************************  Base Activity Method  ************************************************************/
    @Override
    protected int onLayout() {
        // The locale is applied before the layout id is returned, so text resolved from resources
        // after this point follows the saved language.
        updateLanguage();
        return R.layout.activity_gallery;
    }

    @Override
    protected void onInitView() {
        mMediaTitleBack         = findViewById(R.id.media_title_back);
        mMediaTitleView         = findViewById(R.id.media_title_title);
        mMediaTitleMenu         = findViewById(R.id.media_title_menu);
        mMediaGridView          = findViewById(R.id.media_grid_view);
        mMediaTipView           = findViewById(R.id.media_tip_layout);
        mMediaTipSearch         = findViewById(R.id.media_tip_search);

        mMediaGalleryView       = findViewById(R.id.media_gallery_layout);
        mMediaGalleryImageView  = findViewById(R.id.media_gallery_image);
        mMediaGalleryPlayView   = findViewById(R.id.media_gallery_play);
        mMediaGalleryRotateView = findViewById(R.id.media_gallery_rotate);
        // Makes the rotate button a square one tenth of the screen width, once its layout
        // parameters exist.
        mMediaGalleryRotateView .getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Before the first layout the params may be absent; the
                                        // listener stays registered and tries again on the next
                                        // pass.
                                        if(mMediaGalleryRotateView.getLayoutParams()==null)return;
                                        // Unregistering before setLayoutParams keeps the layout
                                        // pass that the change triggers from running this sizing
                                        // again.
                                        mMediaGalleryRotateView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        ViewGroup.LayoutParams lp = mMediaGalleryRotateView.getLayoutParams();
                                        // For example, a 1080 px wide screen gives a 108 x 108 px
                                        // button.
                                        lp.width     = (int) (XHelper.getScreenSize().getWidth()*0.1);
                                        lp.height    = lp.width;
                                        mMediaGalleryRotateView.setLayoutParams(lp);
                                    }
                                });
        mGalleryInfoLayout          = findViewById(R.id.media_gallery_infolayout);
        mGalleryInfoFilename        = findViewById(R.id.gallery_info_filename);
        mGalleryInfoCaptimeLayout   = findViewById(R.id.gallery_info_captime_layout);
        mGalleryInfoCaptime         = findViewById(R.id.gallery_info_captime);
        mGalleryInfoDurationLayout  = findViewById(R.id.gallery_info_duration_layout);
        mGalleryInfoDuration        = findViewById(R.id.gallery_info_duration);
        mGalleryInfoResolution      = findViewById(R.id.gallery_info_resolution);
        mGalleryInfoFileSize        = findViewById(R.id.gallery_info_filesize);
        mGalleryInfoStorage         = findViewById(R.id.gallery_info_storage);
        // Init
        mMediaTitleView             .setText(R.string.media_title_title_message);
        mMediaTitleBack             .setOnClickListener(this);
        mMediaTitleMenu             .setOnClickListener(this);
        mMediaTipSearch             .setOnClickListener(this);
        mMediaGalleryPlayView       .setOnClickListener(this);
        mMediaGalleryRotateView     .setOnClickListener(this);

        mMediaGalleryImageView      .setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event is consumed, so the image sees only the down/up pair that is used
                // here.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    downX = event.getX();
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    upX = event.getX();
                    // Horizontal travel over 25 px counts as a swipe, and anything shorter counts
                    // as a tap.
                    if(Math.abs(downX-upX)>25){
                        // A list of one file gives no other file to swipe to, so the gesture is
                        // dropped.
                        if(mMediaFiles==null||mMediaFiles.size()<=1)return true;
                        // Finger moving left (down x greater than up x) goes to the next file, and
                        // moving right goes to the previous one.
                        if(downX>upX){
                            mMediaIndex++;
                        }else{
                            mMediaIndex--;
                        }
                        // Wraps at both ends. With 5 files, index 0 swiped right becomes -1 and
                        // then 4, and index 4 swiped left becomes 5 and then 0.
                        mMediaIndex = mMediaIndex<0?mMediaFiles.size()-1:mMediaIndex;
                        mMediaIndex = mMediaIndex<mMediaFiles.size()?mMediaIndex:0;
                        showGalleryImage();
                    }else{
                        // A tap shows or hides the info panel. For pictures the rotate button
                        // follows it, and videos keep that button hidden.
                        int visibility = mGalleryInfoLayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE;
                        mGalleryInfoLayout.setVisibility(visibility);
                        if(media_type==MEDIA_TYPE_PICTURE){
                            mMediaGalleryRotateView.setVisibility(visibility);
                        }
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onInitData() {
        // Without a media type there is nothing to list, so the screen closes.
        if(!getIntent().hasExtra(KEY_MEDIA_TYPE)){
            finish();
            return;
        }
        // Falls back to pictures if the extra exists but holds no int.
        media_type = getIntent().getIntExtra(KEY_MEDIA_TYPE, MEDIA_TYPE_PICTURE);
        initMediaFiles();
    }
    /**
     * 更新语言
     */
    private void updateLanguage() {
        // Chinese maps to simplified Chinese, and every other saved language falls back to
        // English.
        RAConfig.LANGUAGE language = ShareHelper.getLanguage();
        Resources resources = getResources();//获得res资源对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Configuration config = resources.getConfiguration();//获得设置对象
        // setLocale exists only from API 17; older versions set the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(language == RAConfig.LANGUAGE.L_CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
        } else {
            config.locale = language == RAConfig.LANGUAGE.L_CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        }
        resources.updateConfiguration(config, dm);
    }

    /*********************************************  OnClick Event  ************************************************************/
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.media_title_back:
                // If the viewer was open, back only closes it and the activity stays.
                if(checkGalleryBack()) break;
                finish();
                break;
            case R.id.media_title_menu:// 编辑
                showMenuDialog();
                break;
            case R.id.media_tip_search:// 重新搜索媒体文件
                initMediaFiles();
                PopTip.show(R.string.media_search_message);
                break;
            case R.id.media_gallery_play:// Play video
                // The play button is shown only for videos; the adapter item at the viewer's index
                // is passed to the player as a path string.
                playVideo(mMediaAdapter.getItem(mMediaIndex).toString());
                break;
            case R.id.media_gallery_rotate:
                // Steps to the next ROTATE constant in declaration order and wraps past the last
                // back to the first, then reloads the image with that angle.
                int index = mPictureRotate.ordinal();
                index++;
                if(index>=RAConfig.ROTATE.values().length){
                    index = 0;
                }
                mPictureRotate = RAConfig.ROTATE.values()[index];
                updatePictureRotate();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closing the viewer takes priority over leaving the activity.
        if(checkGalleryBack())return;
        super.onBackPressed();
    }

    /**
     * 检测是否删除文件
     */
    private void checkDeleteFiles(){
        // Deleting needs at least one selected file; otherwise only a tip is shown.
        if(mSelectSize > 0 && mMediaAdapter != null){
            MessageDialog.build()
                         .setTitle(R.string.media_delete_title)
                         .setMessage(R.string.media_delete_message)
                         .setOkButton(R.string.media_delete_ok, new OnDialogButtonClickListener<MessageDialog>() {
                             @Override
                             public boolean onClick(MessageDialog dialog, View v) {
                                 // After deleting, the list is rescanned so the grid and
                                 // mMediaFiles drop the removed files.
                                 mMediaAdapter.deleteSelectFiles();
                                 PopTip.show(R.string.media_delete_tip_message);
                                 initMediaFiles();
                                 return false;
                             }
                         })
                         .setCancelButton(R.string.media_delete_cancel)
                         .show();
            return;
        }
        PopTip.show(R.string.media_title_delete_message_1);
    }

    /**
     * 文件分享
     */
    private void shareFiles(){
        // Sharing is allowed only for 1 to 9 selected files; 0 or 10 or more shows the same tip as
        // an empty selection.
        if(mSelectSize<=0||mSelectSize>9 || mMediaAdapter==null){
            PopTip.show(R.string.media_title_share_message_1);
            return;
        }
        List<File> shareFiles = mMediaAdapter.getSelectFiles();
        // The adapter's list is checked again because mSelectSize is only the last count it
        // reported.
        if(shareFiles == null||shareFiles.size()<=0){
            PopTip.show(R.string.media_title_share_message_1);
            return;
        }
        //create a new Intent
        Intent shareIntent = new Intent();
        // One file goes out as a single stream extra with ACTION_SEND, and several go out as a Uri
        // list with ACTION_SEND_MULTIPLE.
        if(shareFiles.size()==1) {
            //set the action
            shareIntent.setAction(Intent.ACTION_SEND);
            // FileProvider content URIs replace raw file paths; the authority built here must
            // match the provider declared for this package.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        this,
                                        this.getPackageName()+".fileprovider",
                                        shareFiles.get(0)
                                        ));
        }else {
            //set the action
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for (File f : shareFiles){
                imageUris.add( FileProvider.getUriForFile(
                                    this,
                                    this.getPackageName()+".fileprovider",
                                    f));
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        }
        // Grants the receiving app access to the content URIs it is handed.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // One wildcard MIME type is used for the whole batch, taken from the screen's media type.
        shareIntent.setType((media_type==MEDIA_TYPE_PICTURE)?"image/*":"video/*");
        startActivity(Intent.createChooser(shareIntent,"Share Media"));
    }

    /**
     * Returns true when it closed the viewer and restored the grid title and menu, and false when
     * the viewer was already hidden.
     */
    private boolean checkGalleryBack(){
        if(mMediaGalleryView.getVisibility()==View.VISIBLE){
            /****** 检测回退访问**************/
            mMediaGalleryView.setVisibility(View.GONE);
            mMediaTitleView .setText(R.string.media_title_title_message);
            mMediaTitleMenu .setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onSelectSize(int size) {
        // Kept so the menu, delete and share code can check the selection without asking the
        // adapter.
        mSelectSize = size;
    }
    /**
     * 检测当前文件
     */
    private void initMediaFiles(){
        // Rescans on every call, from startup, the search tip, and after deletion; the viewer is
        // hidden either way.
        mMediaFiles = FileHelper.getMultimediaFiles(media_type);
        if(mMediaFiles==null || mMediaFiles.size()<=0){
            mMediaTipView   .setVisibility(View.VISIBLE);
            mMediaGridView  .setVisibility(View.GONE);
            mMediaGalleryView.setVisibility(View.GONE);
            return;
        }
        mMediaTipView   .setVisibility(View.GONE);
        mMediaGalleryView.setVisibility(View.GONE);
        mMediaGridView      .setVisibility(View.VISIBLE);
        // The adapter and click listener are created only once, and later rescans just hand it the
        // new list.
        if(mMediaAdapter==null){
            mMediaAdapter = new MediaAdapter(this,this);
            mMediaGridView.setAdapter(mMediaAdapter);
            mMediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position is used directly as the index into mMediaFiles, since the
                    // adapter was given that same list.
                    mMediaIndex = position;
                    showGalleryImage();
                }
            });
        }
        mMediaAdapter.setMediaFiles(mMediaFiles);
    }
    private void playVideo(String path){
        Intent intent = new Intent(this,VideoPlayActivity.class);
        intent.putExtra(VideoPlayActivity.VIDEO_KEY,path);
        startActivity(intent);
    }
    /**
     * 显示文件
     */
    private void showGalleryImage(){
        // mMediaIndex must already be a valid index into mMediaFiles; both callers set it that
        // way.
        mMediaGalleryView.setVisibility(View.VISIBLE);
        mGalleryInfoLayout.setVisibility(View.VISIBLE);
        // The title shows a 1-based position, so index 2 of 10 files reads as 3 and 10 in the
        // formatted string.
        mMediaTitleView.setText(String.format(getString(R.string.media_title_gallery_message),mMediaIndex+1,mMediaFiles.size()));
        mMediaTitleMenu.setVisibility(View.GONE);
        File file = mMediaFiles.get(mMediaIndex);
        // Loads without rotation, so moving to another file drops any rotation shown for the
        // previous one.
        Glide.with(this)
                .load(file)
                .error(R.mipmap.ic_media_loading_default)
                .into(mMediaGalleryImageView);
        // Videos show the play button and duration row and hide rotation; pictures show the
        // capture-time row and the rotate button.
        if(media_type == MEDIA_TYPE_VIDEO){
            mMediaGalleryPlayView.setVisibility(View.VISIBLE);
            mGalleryInfoCaptimeLayout.setVisibility(View.GONE);
            mGalleryInfoDurationLayout.setVisibility(View.VISIBLE);
            mMediaGalleryRotateView.setVisibility(View.GONE);
            // Resolution and duration for videos both come from a single VideoInfo lookup.
            VideoInfo videoInfo = FileHelper.getVideoFileDuration(file);
            mGalleryInfoResolution.setText(videoInfo.video_rz);
            mGalleryInfoDuration.setText(videoInfo.video_duration);
        }else{
            mMediaGalleryPlayView.setVisibility(View.GONE);
            mGalleryInfoCaptimeLayout.setVisibility(View.VISIBLE);
            mGalleryInfoDurationLayout.setVisibility(View.GONE);
            mMediaGalleryRotateView.setVisibility(View.VISIBLE);
            mGalleryInfoResolution.setText(FileHelper.getImageFileRez(file));
            // Resets the angle so the next rotate tap starts again from the first ROTATE step.
            mPictureRotate = RAConfig.ROTATE.R0;
        }
        mGalleryInfoFilename.setText(file.getName());
        // Set for both media types, although the capture-time row is hidden for videos.
        mGalleryInfoCaptime .setText(FileHelper.getFileLastTime(file));

        mGalleryInfoFileSize.setText(FileHelper.getFileSize(file.length()));
        mGalleryInfoStorage .setText(FileHelper.getFilePath(file));
    }

    /**
     * 根据原图旋转角度展示
     */
    private void updatePictureRotate(){
        // Guards against rotate taps when the list is empty or no file is open in the viewer.
        if(mMediaFiles==null||mMediaFiles.size()<=0)return;
        if(mMediaIndex<0||mMediaIndex>=mMediaFiles.size())return;
        // A new BitmapRotate per load; its disk cache key includes the angle, so each angle is
        // cached separately.
        Glide.with(this)
            .load(mMediaFiles.get(mMediaIndex))
            .error(R.mipmap.ic_media_loading_default)
            .transform(new BitmapRotate(mPictureRotate))
            .into(mMediaGalleryImageView);
    }

    /**
     * 菜单选择
     */
    private void showMenuDialog(){
        String [] menus;
        // When every listed file is selected, the first entry reads deselect; otherwise it reads
        // select.
        if( (mSelectSize != 0 &&
            mMediaFiles!=null && mMediaFiles.size()>0) &&
                mSelectSize == mMediaFiles.size()){
            menus = new String[]{getString(R.string.gallery_menu_deselect), getString(R.string.gallery_menu_delete), getString(R.string.gallery_menu_share)};
        }else{
            menus = new String[]{getString(R.string.gallery_menu_select), getString(R.string.gallery_menu_delete), getString(R.string.gallery_menu_share)};
        }
        BottomMenu.show(menus)
                    .setMessage(R.string.gallery_menu_title)
                    .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                        @Override
                        public boolean onClick(BottomMenu dialog, CharSequence text, int which) {
                            // which is the position in the menus array: 0 toggles selection, 1
                            // deletes and 2 shares.
                            if(which == 0){
                                if(mMediaAdapter!= null){
                                    // Repeats the all-selected test used to label the entry, so
                                    // the action matches the label the user saw.
                                    if( mSelectSize != 0 &&
                                        mSelectSize == mMediaFiles.size()){
                                        mMediaAdapter.deselectAll();
                                    }else{
                                        mMediaAdapter.selectAll();
                                    }
                                }
                            }else if(which == 1){
                                checkDeleteFiles();
                            }else if(which == 2){
                                shareFiles();
                            }
                            return false;
                        }
                    });
    }
    /*********************************************  BitmapRotate  ************************************************************/

    private static class BitmapRotate extends BitmapTransformation {
        /**
         * Angle in degrees applied to every bitmap; a ROTATE value not matched below leaves it at
         * 0.
         */
        private float rotationAngle = 0f;
        public BitmapRotate(RAConfig.ROTATE rotate) {
            if(rotate == RAConfig.ROTATE.R0){
                rotationAngle = 0;
            }else if(rotate == RAConfig.ROTATE.R90){
                rotationAngle = 90;
            }else if(rotate == RAConfig.ROTATE.R180){
                rotationAngle = 180;
            }else if(rotate == RAConfig.ROTATE.R270){
                rotationAngle = 270;
            }
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();
            // Rotates the whole source bitmap around its origin; createBitmap shifts the result
            // back into view, and 90 or 270 swaps width and height.
            matrix.postRotate(rotationAngle);
            // outWidth, outHeight and the pool are not used; the result keeps the source size,
            // with filtering on to smooth the rotated pixels.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Each angle gives another picture, so the angle is part of the disk cache key.
            messageDigest.update((BitmapRotate.class.getName() + rotationAngle).getBytes(CHARSET));
        }
    }
}
