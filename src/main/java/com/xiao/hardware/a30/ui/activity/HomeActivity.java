/*
 * Drives the main screen of a client that finds a device on the local Wi-Fi network, connects to
 * it through a bound socket service and shows its RTSP video stream. At startup the search and
 * socket services are bound. Once the search service is up, permissions are checked and a search
 * runs, and the first device found is connected to automatically when none is connected yet; the
 * device info reply then decides whether the stream plays. Service results arrive as EventBus
 * events on the main thread, and the FFmpeg player calls back with status codes and pixel frames.
 * Each frame is copied into one shared bitmap under a read-write lock, and the screen, photo
 * capture and the recording thread all read from that bitmap. Menu popups for zoom, scene,
 * palette, settings and the device list are built on first use, sized from the measured left menu,
 * and discarded on a language change so they are rebuilt.
 */
package com.xiao.hardware.a30.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopTip;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.RAApplication;
import com.xiao.hardware.a30.adapter.DevicesAdapter;
import com.xiao.hardware.a30.base.BaseActivity;
import com.xiao.hardware.a30.bean.RemoteDevice;
import com.xiao.hardware.a30.bean.eventbus.BlankEvent;
import com.xiao.hardware.a30.bean.eventbus.ConnectionEvent;
import com.xiao.hardware.a30.bean.eventbus.EZoomEvent;
import com.xiao.hardware.a30.bean.eventbus.InfoEvent;
import com.xiao.hardware.a30.bean.eventbus.PaletteEvent;
import com.xiao.hardware.a30.bean.eventbus.SceneEvent;
import com.xiao.hardware.a30.bean.eventbus.SearchEvent;
import com.xiao.hardware.a30.bean.eventbus.SynctimeEvent;
import com.xiao.hardware.a30.bean.eventbus.WifiEvent;
import com.xiao.hardware.a30.helper.BitmapHelper;
import com.xiao.hardware.a30.helper.PicturesHelper;
import com.xiao.hardware.a30.helper.RAConfig;
import com.xiao.hardware.a30.helper.RAConfig.LANGUAGE;
import com.xiao.hardware.a30.helper.ShareHelper;
import com.xiao.hardware.a30.helper.XHelper;
import com.xiao.hardware.a30.helper.thread.RecordVideoThread;
import com.xiao.hardware.a30.service.SearchDeviceService;
import com.xiao.hardware.a30.service.SocketService;
import com.xiao.hardware.a30.view.popupview.CommonPopupWindow;
import com.xion.media.ffmpeg.FFmpeg;
import com.xion.media.ffmpeg.OnFFmpegCallback;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides running the screen, the class receives the FFmpeg player's callbacks, supplies frames to
 * RecordVideoThread, and handles the EasyPermissions callbacks for the runtime permission loop.
 */
public class HomeActivity extends BaseActivity implements OnFFmpegCallback,
        RecordVideoThread.OnVideoFrameListener, EasyPermissions.PermissionCallbacks {
    private View mHomeLeftMenuRoot;//左侧菜单项根布局
    private View mHomeRightMenuRoot;//右侧菜单项根布局
    private View mHomeLeftMenuLayout;//左侧菜单项布局
    private View mHomeRightMenuLayout;//右侧菜单项布局
    private ImageView mHomeGalleryBtn;//左侧菜单项图库按钮
    private TextView mHomeGalleryText;//左侧菜单项图库文字
    private ImageView mHomePictureBtn;//左侧菜单项拍照按钮
    private TextView mHomePictureText;//左侧菜单项拍照文字
    private ImageView mHomeRecordBtn;//左侧菜单项录像按钮
    private TextView mHomeRecordText;//左侧菜单项录像文字
    private ImageView mHomeBlankBtn;//左侧菜单项盲元校正按钮
    private TextView mHomeBlankText;//左侧菜单项盲元校正文字
    private ImageView mHomeEZoomBtn;//右侧菜单项电子变焦按钮
    private TextView mHomeEZoomText;//右侧菜单项电子变焦文字
    private ImageView mHomeSceneBtn;//右侧菜单项场景按钮
    private TextView mHomeSceneText;//右侧菜单项场景文字
    private ImageView mHomePaletteBtn;//右侧菜单项调色盘按钮
    private TextView mHomePaletteText;//右侧菜单项调色盘文字
    private ImageView mHomeSettingBtn;//右侧菜单项设置按钮
    private TextView mHomeSettingText;//右侧菜单项设置文字
    private ImageView mHomeVideoPlayImage;//视频播放按钮
    private TextView mHomeVideoRecordTime;//播放录像时间显示
    private MessageDialog mWlanFailedDialog;//当前未连接无线网络提示
    private MessageDialog mSearchFailedDialog;//当前未搜索到设备提示
    private MessageDialog mConnectionFailedDialog;//当前未连接到设备提示
    private MessageDialog mDisConnectionFailedDialog;//当前连接到设备已经断开提示
    private MessageDialog mPlayFailedNotConnectedDialog;//当前未连接到设备无法播放视频流提示
    private ImageView mVideoFrameView;//视频画面呈现
    private Animation mLoadVideoAnimation;//视频载入动画
    /**
     * The player thread allocates this at the first frame's size and then overwrites its pixels on
     * each frame. The recorder thread and photo capture read copies of it. It is set back to null
     * when a new stream starts, so the next frame allocates a bitmap sized for that stream.
     */
    private Bitmap mVideoFrameBitmap;//视频帧数据对象
    /**
     * The write lock covers only the pixel copy from the decoder buffer. The read lock covers each
     * copy taken for a photo or a recorded frame, so a write and a copy of the same bitmap do not
     * overlap. The view is given the bitmap without taking the lock.
     */
    private final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();//读写线程锁

    /**
     * Non-null from a successful startRecord until stopRecord. The thread can still be held after
     * it stopped recording by itself, which is why callers also check isRecording.
     */
    private RecordVideoThread mRecordThread;//视频录制处理
    /**
     * Wall-clock milliseconds at the start of recording. It feeds the elapsed-time display and the
     * minimum-length check in stopRecord.
     */
    private long mRecordStartTime = 0;//视频录制开始时间
    /**
     * Opens the app details settings page. Whatever the result, its callback runs the permission
     * check again.
     */
    private ActivityResultLauncher<Intent> permission_result;//权限授权


    @Override
    protected int onLayout() {
        return R.layout.activity_home;
    }

    @Override
    protected void onInitView() {
        initHomeView();
    }

    /**
     * Setup order matters. The activity subscribes to events before the services are bound, the
     * player exists before any play call, and the permission launcher is registered before the
     * services start the permission flow.
     */
    @Override
    protected void onInitData() {
        EventBus.getDefault().register(this);
        ffmpeg = new FFmpeg();
        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // which is why the launcher is made up front instead of when the denial dialog first needs
        // it.
        init_activityresult();
        // Binding is asynchronous. The search begins only after the search service connection
        // reports in and the permission check passes.
        initService();
        // Applies the stored language and relabels the menu, so the menu views must already have
        // been found by initHomeView.
        initLanguage();
    }

    private void init_activityresult() {
        // The null check keeps this to a single registration.
        if (permission_result == null) {
            permission_result = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The result code is ignored because the user may or may not have
                            // granted anything in settings. Checking again either requests the
                            // permissions, starts the search, or after another denial leads back
                            // here.
                            request_permissions();
                        }
                    });
        }
    }

    /**
     * Message id for the recording clock tick handled in onHandlerMessage. stopRecord also removes
     * it.
     */
    private static final int WHAT_RECORD_TIME = 1;

    /**
     * Receives messages from the base class handler; only WHAT_RECORD_TIME is handled, and other
     * ids are ignored.
     */
    @Override
    protected void onHandlerMessage(Message msg) {
        // This tick reschedules itself every 500 ms while recording. Only stopRecord, or the
        // handler being cleared on disconnect, ends the loop. The text is the time elapsed since
        // mRecordStartTime.
        if (msg.what == WHAT_RECORD_TIME) {
            // The text is posted to the view so it is set on the UI thread. A start at time T and
            // a tick at T + 61,500 ms pass 61,500 ms to getDurationText.
            mHomeVideoRecordTime.post(() -> {
                mHomeVideoRecordTime.setText(XHelper.getDurationText(System.currentTimeMillis() - mRecordStartTime));
            });
            // Sending again every 500 ms keeps the shown time at most half a second behind.
            mHandler.sendEmptyMessageDelayed(WHAT_RECORD_TIME, 500);
        }
    }

    /**
     * Leaving the foreground ends any recording, including when the gallery is opened from the
     * recording tip, so a clip does not keep running behind another screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding does not call onServiceDisconnected, so the service fields keep their last
        // values.
        unbindService(mSearchDeviceConnect);
        unbindService(mSocketConnect);
        EventBus.getDefault().unregister(this);
        // After onStop has already run this does nothing, since mRecordThread is null by then.
        stopRecord();
        // The player is released after recording has stopped, the same order used on disconnect
        // and on a device switch.
        ffmpeg.release();
        // Pairs with acquireWakeLock from a successful connection, covering the case where no
        // disconnect event arrived.
        releaseWakeLock();
    }

    /**
     * Runs for each batch of grants. The flow moves on only when every permission in
     * RAConfig.permission is held, so a partial grant waits for the denied callback.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.hasPermissions(this, RAConfig.permission)) {
            request_permissions();
        }
    }

    /**
     * A permanent denial can no longer be requested, so the user is sent to settings. Any other
     * denial is asked again at once, repeating until the user grants or blocks the request for
     * good.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            show_permission_denied();
        } else {
            request_permissions();
        }
    }

    /**
     * Hands the system result to EasyPermissions, which turns it into the granted and denied
     * callbacks above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * RecordVideoThread calls this for each frame it records. It returns a fresh mutable ARGB_8888
     * copy, or null before the first frame of a stream, so the recorder owns its bitmap while the
     * player keeps writing the shared one.
     */
    @Override
    public Bitmap onRecordFrame() {
        Bitmap result = null;
        // One read of the field: playback restarts set it to null on the player thread.
        Bitmap frame = mVideoFrameBitmap;
        if (frame != null) {
            mReadWriteLock.readLock().lock();
            result = frame.copy(Bitmap.Config.ARGB_8888, true);
            mReadWriteLock.readLock().unlock();
        }
        return result;
    }

    /**
     * OK opens this package's details page through permission_result, whose callback checks
     * permissions again on return. Cancel finishes the activity.
     */
    private void show_permission_denied() {
        show_message_dialog(R.string.permission_denied_title, R.string.permission_denied_message, R.string.permission_denied_ok,
                new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog dialog, View v) {
                        Intent allowIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        allowIntent.setData(Uri.parse("package:" + RAApplication.getAppContext().getPackageName()));
                        permission_result.launch(allowIntent);
                        return false;
                    }
                }, R.string.permission_denied_cancel, new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog dialog, View v) {
                        HomeActivity.this.finish();
                        return false;
                    }
                }, false);
    }

    /**
     * Runtime requests are made only on API 28 and lower while some permission is missing. On
     * newer versions, or when all are held, the search starts directly; for example, on API 29 the
     * call goes straight to initSearch. The answer to a request comes back through
     * onRequestPermissionsResult.
     */
    private void request_permissions() {
        if ((android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) && (!EasyPermissions.hasPermissions(this, RAConfig.permission))) {
            requestPermissions(RAConfig.permission, RAConfig.permission_code);
        } else {
            initSearch();
        }
    }

    /**
     * 更新视频录制UI视图
     */
    private void updateRecordView(boolean isRecord) {
        // The changes are posted to the record button so they run on the UI thread, because
        // stopRecord, which calls this, is also reached from player callbacks.
        mHomeRecordBtn.post(() -> {
            mHomeRecordBtn.setImageResource(isRecord ? R.mipmap.ic_home_record_focus : R.mipmap.ic_home_record_normal);
            mHomeVideoRecordTime.setVisibility(isRecord ? View.VISIBLE : View.GONE);
            mHomeRecordText.setText(isRecord ? getStringValue(R.string.home_menu_record_stop) : getStringValue(R.string.home_menu_record_start));
        });
    }

    /**
     * 开始录制视频
     */
    private void startRecord() {
        // The checks run in order: a connected and playing stream, no recorder already held, a
        // laid-out frame view, then a recorder that loads. Each failure shows its own tip and
        // leaves nothing started.
        if (!checkConnectDevice() || !ffmpeg.isPlay()) {
            PopTip.show(getStringValue(R.string.record_video_noplay_error));
            return;
        }
        if (mRecordThread != null) {
            return;
        }
        // An area of zero or less means the view has not been laid out yet, for example 0 × 720.
        if (mVideoFrameView == null || mVideoFrameView.getWidth() * mVideoFrameView.getHeight() <= 0) {
            PopTip.show(getStringValue(R.string.record_video_videsize_error));
            return;
        }
        mRecordThread = RecordVideoThread.load();
        if (mRecordThread == null) {
            PopTip.show(getStringValue(R.string.record_video_init_error));
            return;
        }
        // Passes this activity as the frame source, so the recorder pulls frames through
        // onRecordFrame.
        mRecordThread.record(this);
        updateRecordView(true);
        // The start time is set before the first tick, which sendEmptyMessage queues right away.
        mRecordStartTime = System.currentTimeMillis();
        mHandler.sendEmptyMessage(WHAT_RECORD_TIME);
    }

    /**
     * 停止录制视频
     */
    private void stopRecord() {
        // This does nothing unless a record thread is held, also one that has stopped on its own.
        // That lets onStop, onDestroy, disconnect, player errors and device switches all call it
        // without checks.
        if (mRecordThread == null) {
            return;
        }
        mRecordThread.stopRecord();
        mRecordThread = null;
        updateRecordView(false);
        // Cancels the pending tick so the clock loop ends.
        mHandler.removeMessages(WHAT_RECORD_TIME);
        // A stop within RECORD_VIDEO_MIN_TIME of the start still ends the recording. It only adds
        // a tip saying the clip is too short.
        if (System.currentTimeMillis() - mRecordStartTime < RAConfig.RECORD_VIDEO_MIN_TIME) {
            PopTip.show(getStringValue(R.string.record_video_nostart_error1));
        }
    }

    /**
     * 拍照
     */
    private void takePicture() {
        // The same playing check as startRecord, but with a photo-specific tip.
        if (!checkConnectDevice() || !ffmpeg.isPlay()) {
            PopTip.show(getStringValue(R.string.picture_noplay_error));
            return;
        }
        // The field is read once so the null check and the copy below use the same bitmap, even if
        // the player resets the field in between.
        Bitmap frame = mVideoFrameBitmap;
        if (mVideoFrameView == null || mVideoFrameView.getWidth() * mVideoFrameView.getHeight() <= 0 || frame == null) {
            PopTip.show(getStringValue(R.string.picture_videsize_error));
            return;
        }
        Bitmap currentBitmap;
        mReadWriteLock.readLock().lock();
        // The copy is taken under the read lock so the saved photo is one whole frame.
        currentBitmap = frame.copy(Bitmap.Config.ARGB_8888, true);
        mReadWriteLock.readLock().unlock();
        // The photo is stored at RAConfig.MEDIA_RESOLUTION whatever the stream's frame size.
        Bitmap resultBitmap = BitmapHelper.scale(currentBitmap, RAConfig.MEDIA_RESOLUTION.getWidth(), RAConfig.MEDIA_RESOLUTION.getHeight());
        // Only success shows a tip; a false return from the gallery insert shows nothing.
        if (PicturesHelper.insert_bitmap_to_gallery(resultBitmap)) {
            PopTip.show(getStringValue(R.string.picture_take_success));
        }
    }

    /**
     * Routes the shared click listener by view id. Each branch that talks to the device checks the
     * connection first and shows a tip instead of acting when there is none.
     */
    private void onHomeViewItemClick(View v) {
        switch (v.getId()) {
            case R.id.home_gallery_icon: {
                // While recording, opening the gallery asks first, because leaving the screen
                // stops the recording through onStop.
                if (mRecordThread != null && mRecordThread.isRecording()) {
                    showVideoRecordingTip();
                } else {
                    startActivity(new Intent(HomeActivity.this, MediaActivity.class));
                }
                break;
            }
            case R.id.home_picture_icon: {
                takePicture();
                break;
            }
            case R.id.home_record_icon: {
                // The record button toggles, and when no recorder is held a press starts one.
                if (mRecordThread == null) {
                    startRecord();
                } else {
                    // A recorder that is held but not recording only shows a tip. It stays held
                    // until stopRecord runs from onStop, a disconnect, a player error or a device
                    // switch.
                    if (!mRecordThread.isRecording()) {
                        PopTip.show(getStringValue(R.string.record_video_nostart_error));
                        return;
                    }
                    stopRecord();
                }
                break;
            }
            case R.id.home_blank_icon: {
                if (!checkConnectDevice()) {
                    PopTip.show(getStringValue(R.string.connection_device_failed));
                    return;
                }
                // Only sends the request; the outcome comes back as a BlankEvent.
                mSocketService.blankRefresh();
                break;
            }
            case R.id.home_ezoom_icon: {
                showPopupEZoomWindowView();
                break;
            }
            case R.id.home_scene_icon: {
                showPopupSceneWindowView();
                break;
            }
            case R.id.home_palette_icon: {
                showPopupPaletteWindowView();
                break;
            }
            case R.id.home_setting_icon: {
                showPopupSettingWindowView();
                break;
            }
            case R.id.home_video_play_image: {
                if (!checkConnectDevice()) {
                    PopTip.show(getStringValue(R.string.play_failed_notconnected_message));
                    return;
                }
                // Playback also needs a non-empty RTSP address, which playVideoStream checks.
                playVideoStream();
                break;
            }
        }
    }

    /**
     * The measured size of the left menu root, captured once after the first layout. Every popup
     * is sized and placed in multiples of it, and each show method returns early while either
     * value is still 0.
     */
    private int mPopupWindowBaseWidth = 0;
    private int mPopupWindowBaseHeight = 0;
    /**
     * One listener serves all nine menu and play buttons and routes by id.
     */
    private View.OnClickListener mHomeViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHomeViewItemClick(v);
        }
    };

    /**
     * 视图初始化及获取全局数据
     */
    private void initHomeView() {
        mHomeLeftMenuRoot = findViewById(R.id.home_leftmenu_root);
        mHomeRightMenuRoot = findViewById(R.id.home_rightmenu_root);
        mHomeLeftMenuLayout = findViewById(R.id.home_leftmenu_layout);
        mHomeRightMenuLayout = findViewById(R.id.home_rightmenu_layout);
        mHomeGalleryBtn = findViewById(R.id.home_gallery_icon);
        mHomeGalleryText = findViewById(R.id.home_gallery_text);
        mHomePictureBtn = findViewById(R.id.home_picture_icon);
        mHomePictureText = findViewById(R.id.home_picture_text);
        mHomeRecordBtn = findViewById(R.id.home_record_icon);
        mHomeRecordText = findViewById(R.id.home_record_text);
        mHomeBlankBtn = findViewById(R.id.home_blank_icon);
        mHomeBlankText = findViewById(R.id.home_blank_text);
        mHomeEZoomBtn = findViewById(R.id.home_ezoom_icon);
        mHomeEZoomText = findViewById(R.id.home_ezoom_text);
        mHomeSceneBtn = findViewById(R.id.home_scene_icon);
        mHomeSceneText = findViewById(R.id.home_scene_text);
        mHomePaletteBtn = findViewById(R.id.home_palette_icon);
        mHomePaletteText = findViewById(R.id.home_palette_text);
        mHomeSettingBtn = findViewById(R.id.home_setting_icon);
        mHomeSettingText = findViewById(R.id.home_setting_text);
        mVideoFrameView = findViewById(R.id.video_frame_view);
        mHomeVideoPlayImage = findViewById(R.id.home_video_play_image);
        mHomeVideoRecordTime = findViewById(R.id.home_video_record_time);
        mHomeGalleryBtn.setOnClickListener(mHomeViewClick);
        mHomePictureBtn.setOnClickListener(mHomeViewClick);
        mHomeRecordBtn.setOnClickListener(mHomeViewClick);
        mHomeBlankBtn.setOnClickListener(mHomeViewClick);
        mHomeEZoomBtn.setOnClickListener(mHomeViewClick);
        mHomeSceneBtn.setOnClickListener(mHomeViewClick);
        mHomePaletteBtn.setOnClickListener(mHomeViewClick);
        mHomeSettingBtn.setOnClickListener(mHomeViewClick);
        mHomeVideoPlayImage.setOnClickListener(mHomeViewClick);
        // Fires after layout and waits until layout params exist. It then removes itself so the
        // base size is recorded only once.
        mHomeLeftMenuRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mHomeLeftMenuRoot.getLayoutParams() == null) {
                    return;
                }
                mHomeLeftMenuRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mPopupWindowBaseWidth = mHomeLeftMenuRoot.getMeasuredWidth();
                mPopupWindowBaseHeight = mHomeLeftMenuRoot.getMeasuredHeight();
            }
        });

        // Once the play image has a nonzero measured size, it is made a square one sixth of the
        // screen height; a height of 1080 gives 180 × 180. The listener then removes itself.
        mHomeVideoPlayImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mHomeVideoPlayImage.getMeasuredWidth() * mHomeVideoPlayImage.getMeasuredHeight() <= 0 ||
                        mHomeVideoPlayImage.getLayoutParams() == null) {
                    return;
                }
                mHomeVideoPlayImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams layoutParams = mHomeVideoPlayImage.getLayoutParams();
                int width = (int) (XHelper.getScreenSize().getHeight() / 6f);
                layoutParams.width = width;
                layoutParams.height = width;
                mHomeVideoPlayImage.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Replaces the default English with the stored choice before applying it.
     */
    private void initLanguage() {
        mLanguage = ShareHelper.getLanguage();
        updateAppLanguageView();
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        // Loaded once and reused for every playback attempt.
        if (mLoadVideoAnimation == null) {
            mLoadVideoAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_home_video_load_anim);
        }
    }

    /**
     * Set when the binding connects and cleared when the connection to the service is lost.
     */
    private SearchDeviceService mSearchService;
    /**
     * 初始化搜索服务
     */
    private ServiceConnection mSearchDeviceConnect = new ServiceConnection() {
        // The first permission check, and through it the first search, starts from this callback.
        // initSearch also accepts a null service when another path reaches it earlier.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSearchService = ((SearchDeviceService.SearchDeviceBinder) service).getSearchDeviceService();
            show("搜索服务绑定成功");
            request_permissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSearchService = null;
            show("搜索服务解绑");
        }
    };

    /**
     * Set on binding. The socket service can bind after the search service, which is why the
     * search result handler checks it for null before connecting automatically.
     */
    private SocketService mSocketService;
    /**
     * 初始化Socket连接服务
     */
    private ServiceConnection mSocketConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSocketService = ((SocketService.SocketServiceBinder) service).getSocketService();
            show("Socket服务绑定成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSocketService = null;
            show("Socket服务解绑");
        }
    };

    /**
     * 初始化搜索
     */
    private void initSearch() {
        // Without WLAN no search is tried, and the dialog stays until a WifiEvent reports a
        // connection. onWifiEvent then dismisses the dialog and starts the search.
        if (!XHelper.isConnectWLAN()) {
            showWlanFailedDialog();
            return;
        }
        if (mSearchService != null) {
            mSearchService.searchDevice();
        }
    }

    /**
     * 判断是否已经连接设备
     */
    private boolean checkConnectDevice() {
        // True only with a bound socket service that reports a live connection. The menu commands
        // use it as their guard before sending anything to the device.
        if (mSocketService == null || !mSocketService.isConnect()) {
            return false;
        }
        return true;
    }

    /**
     * Code 1 marks the start of a search and code 2 its end; other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent event) {
        if (event.code == 1) {
            WaitDialog.show(getStringValue(R.string.search_wait_message));
        } else if (event.code == 2) {
            WaitDialog.dismiss();
            // The device list exists only once its dialog has been built. When it has, it is
            // refreshed with the new results and the current connection.
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setDevices(mSearchService.getSearchDevices());
                if (mSocketService != null) {
                    mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
                }
            }
            // Empty results show a retry dialog whose OK button searches again.
            if (mSearchService.getSearchDevices().isEmpty()) {
                showSearchFailedDialog();
            } else {
                // Connects to the first device in the list, only when no device is connected yet.
                // It passes true as the automatic flag, where a pick from the device list passes
                // false.
                if (mSocketService != null && !mSocketService.isConnect()) {
                    mSocketService.connectDevice(mSearchService.getSearchDevices().get(0).cloneDevice(), true);
                }
            }
        }
    }

    /**
     * Code 1 means connecting, 2 failed, 3 connected and 4 disconnected. Codes 2 to 4 also refresh
     * the connection marked in the device list, when that list exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent event) {
        if (event.code == 1) {
            WaitDialog.show(getStringValue(R.string.connection_wait_message));
        } else if (event.code == 2) {
            WaitDialog.dismiss();
            // A failed automatic attempt shows a dialog, while a failed pick from the device list
            // shows only a tip.
            if (event.isAutoConnect) {
                showConnectionFailedDialog();
            } else {
                PopTip.show(getStringValue(R.string.connection_failed_tip));
            }
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
            }
        } else if (event.code == 3) {
            // Held while connected and released on code 4 and in onDestroy.
            acquireWakeLock();
            // On success, any failure or disconnect dialog left from an earlier attempt is closed.
            if (mConnectionFailedDialog != null) {
                mConnectionFailedDialog.dismiss();
            }
            if (mDisConnectionFailedDialog != null) {
                mDisConnectionFailedDialog.dismiss();
            }
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
            }
            // After a connect, three steps are staged on the handler. The device info request goes
            // at 1000 ms and the time sync at 2000 ms. At 3000 ms mInfoCmdTimeoutRunnable drops
            // the link unless onInfoEvent or a disconnect has already removed it.
            mHandler.postDelayed(mInfoCmdTimeoutRunnable, 3000);
            mHandler.postDelayed(() -> {
                mSocketService.getInfoParameter();
            }, 1000);
            mHandler.postDelayed(() -> {
                mSocketService.syncDeviceTime();
            }, 2000);
        } else if (event.code == 4) {
            releaseWakeLock();
            // The info timeout and the requests staged by code 3 are dropped with the link.
            mHandler.removeCallbacksAndMessages(null);
            showDisConnectionFailedDialog();
            if (mPopupDevicesAdapter != null) {
                mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
            }
            // Recording stops before the player is released. The play image comes back so playback
            // can be started again after reconnecting.
            stopRecord();
            ffmpeg.release();
            updateStopPlayView();
        }
    }

    /**
     * Created in onInitData and released on disconnect, device switch and destroy. After a
     * release, playVideoStream calls play on this same object again.
     */
    private FFmpeg ffmpeg;

    /**
     * Code 0 means playback started. Any other code is treated as an error, which stops recording
     * and brings back the play image.
     */
    @Override
    public void onFFmpegPlayerCode(int code) {
        if (code == 0) {
            show("onPlayCode开始播放");
            mHomeVideoPlayImage.post(() -> {
                mHomeVideoPlayImage.clearAnimation();
                mHomeVideoPlayImage.setVisibility(View.GONE);
            });
            // Dropping the bitmap makes the next frame allocate one at the new stream's size
            // instead of reusing the previous one.
            if (mVideoFrameBitmap != null) {
                mVideoFrameBitmap = null;
            }
        } else {
            show("播放出错");
            stopRecord();
            updateStopPlayView();
        }
    }

    /**
     * Frames with no bytes or a zero area are skipped. The bytes are copied raw into an ARGB_8888
     * bitmap, so a frame needs four bytes per pixel: 640 × 512 needs 1,310,720 bytes.
     * copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap.
     */
    @Override
    public void onFFmpegPlayerFrame(byte[] frame, int width, int height) {
        if (frame != null && frame.length > 0 && width * height > 0) {
            if (mVideoFrameBitmap == null) {
                mVideoFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            mReadWriteLock.writeLock().lock();
            mVideoFrameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
            mReadWriteLock.writeLock().unlock();
            // Each frame posts the same bitmap to the view again, on the UI thread.
            mVideoFrameView.post(() -> {
                mVideoFrameView.setImageBitmap(mVideoFrameBitmap);
            });
        }
    }

    /**
     * Scheduled 3000 ms after a connect. If no info reply or disconnect has removed it by then, it
     * drops a live connection and shows the timeout tip in either case.
     */
    private Runnable mInfoCmdTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSocketService.isConnect()) {
                mSocketService.releaseConnect();
            }
            PopTip.show(getStringValue(R.string.connection_failed_timeout_tip));
        }
    };

    /**
     * Posted so that player callbacks can call it. It makes the play image clickable again,
     * undoing the loading state set by playVideoStream.
     */
    private void updateStopPlayView() {
        mHomeVideoPlayImage.post(() -> {
            mHomeVideoPlayImage.clearAnimation();
            mHomeVideoPlayImage.setVisibility(View.VISIBLE);
            mHomeVideoPlayImage.setImageResource(R.mipmap.ic_home_video_play_image);
            mHomeVideoPlayImage.setClickable(true);
        });
    }

    /**
     * Called from the play button and from a supported info reply. A missing connection or an
     * empty RTSP address stops it before any change to the UI.
     */
    private void playVideoStream() {
        if (!checkConnectDevice()) {
            return;
        }
        if (TextUtils.isEmpty(mSocketService.getConnectionDevice().rtsp)) {
            PopTip.show(getStringValue(R.string.play_video_address_error));
            return;
        }
        if (mLoadVideoAnimation == null) {
            initAnimation();
        }
        // Clicks are turned off during loading so a second tap cannot queue another play;
        // updateStopPlayView turns them back on.
        mHomeVideoPlayImage.setClickable(false);
        mHomeVideoPlayImage.setImageResource(R.mipmap.ic_home_video_load_image);
        mHomeVideoPlayImage.setVisibility(View.VISIBLE);
        mHomeVideoPlayImage.startAnimation(mLoadVideoAnimation);
        // Play starts 1500 ms later and only if the device is still connected. A disconnect in
        // between removes this task along with the handler's other callbacks.
        mHandler.postDelayed(() -> {
            if (mSocketService == null || !mSocketService.isConnect()) {
                return;
            }
            ffmpeg.play(mSocketService.getConnectionDevice().rtsp, this);
        }, 1500);
    }

    /**
     * A local copy of the device's zoom. It is set from EZoomEvent replies and from user picks,
     * and shown as the highlighted icon.
     */
    private RAConfig.EZoom mEZoom = RAConfig.EZoom.ZOOM_1;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEZoomEvent(EZoomEvent event) {
        // Only code 1 carries a value to apply.
        if (event.code == 1) {
            mEZoom = event.eZoom;
            updatePopupEZoomWindowView();
        }
    }

    private RAConfig.SCENEMODEL mScenemodel = RAConfig.SCENEMODEL.STANDARD;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSceneEvent(SceneEvent event) {
        if (event.code == 1) {
            mScenemodel = event.scene;
            updatePopupSceneWindowView();
        }
    }

    private RAConfig.PALETTES mPalette = RAConfig.PALETTES.WHITEHOT;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaletteEvent(PaletteEvent event) {
        if (event.code == 1) {
            mPalette = event.palette;
            updatePopupPaletteWindowView();
        }
    }

    /**
     * Any reply, good or bad, closes the wait dialog and cancels the connect timeout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(InfoEvent event) {
        WaitDialog.dismiss();
        mHandler.removeCallbacks(mInfoCmdTimeoutRunnable);
        // Code 1 is a successful info reply. A supported device type starts playback, while any
        // other type is disconnected and gets a not-supported dialog. Code 2 is a failed reply,
        // and it also disconnects.
        if (event.code == 1) {
            if (XHelper.supportVerification(event.dev_type)) {
                playVideoStream();
            } else {
                mSocketService.releaseConnect();
                MessageDialog.build().setCancelable(false).setTitle(getStringValue(R.string.support_failed_title))
                        .setMessage(getStringValue(R.string.support_failed_message))
                        .setOkButton(getStringValue(R.string.support_failed_ok))
                        .setCancelButton(getStringValue(R.string.support_failed_cancel))
                        .show();
            }
        } else if (event.code == 2) {
            mSocketService.releaseConnect();
            MessageDialog.build().setCancelable(false).setTitle(getStringValue(R.string.information_failed_title))
                    .setMessage(getStringValue(R.string.information_failed_message))
                    .setOkButton(getStringValue(R.string.information_failed_ok))
                    .setCancelButton(getStringValue(R.string.information_failed_cancel))
                    .show();
        }
    }

    /**
     * Code 1 is success; every other code shows the failure tip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlankEvent(BlankEvent event) {
        if (event.code == 1) {
            PopTip.show(getStringValue(R.string.home_blank_success));
        } else {
            PopTip.show(getStringValue(R.string.home_blank_failed));
        }
    }

    /**
     * Time sync results are received and not acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynctimeEvent(SynctimeEvent event) {
    }

    /**
     * OK opens the gallery anyway, which stops the recording through onStop. Cancel keeps
     * recording.
     */
    private void showVideoRecordingTip() {
        MessageDialog.build()
                .setTitle(getStringValue(R.string.recording_tip_title))
                .setMessage(getStringValue(R.string.recording_tip_message))
                .setOkButton(getStringValue(R.string.recording_tip_ok), new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog dialog, View v) {
                        startActivity(new Intent(HomeActivity.this, MediaActivity.class));
                        show("确认跳转到图库");
                        return false;
                    }
                })
                .setCancelButton(getStringValue(R.string.recording_tip_cancel))
                .show();
    }

    /**
     * Only a regained connection is handled. The no-WLAN dialog closes, and a search starts if the
     * service is bound and idle and no device is connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiEvent(WifiEvent event) {
        if (event.isConnect) {
            if (mWlanFailedDialog != null) {
                mWlanFailedDialog.dismiss();
            }
            if (mSearchService != null && !mSearchService.isSearch() && (mSocketService == null || !mSocketService.isConnect())) {
                mSearchService.searchDevice();
            }
        }
    }

    /**
     * 当前未连接无线网络提示
     */
    private void showWlanFailedDialog() {
        // Built once and kept; later calls show it only when it is hidden, so repeated triggers do
        // not stack copies. It is not cancelable, and OK opens the system Wi-Fi settings.
        if (mWlanFailedDialog == null) {
            mWlanFailedDialog = MessageDialog.build();
            mWlanFailedDialog.setCancelable(false);
            mWlanFailedDialog.setTitle(getStringValue(R.string.wlan_failed_title));
            mWlanFailedDialog.setMessage(getStringValue(R.string.wlan_failed_message));
            mWlanFailedDialog.setOkButton(getStringValue(R.string.wlan_failed_ok));
            mWlanFailedDialog.setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog dialog, View v) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    return false;
                }
            });
            mWlanFailedDialog.setCancelButton(getStringValue(R.string.wlan_failed_cancel));
        }
        if (!mWlanFailedDialog.isShow()) {
            mWlanFailedDialog.show();
        }
    }

    /**
     * 当前未搜索到设备提示
     */
    private void showSearchFailedDialog() {
        // The same build-once, show-if-hidden pattern. OK starts a new search when the service is
        // bound.
        if (mSearchFailedDialog == null) {
            mSearchFailedDialog = MessageDialog.build();
            mSearchFailedDialog.setTitle(getStringValue(R.string.search_failed_title));
            mSearchFailedDialog.setMessage(getStringValue(R.string.search_failed_message));
            mSearchFailedDialog.setOkButton(getStringValue(R.string.search_failed_ok));
            mSearchFailedDialog.setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog dialog, View v) {
                    if (mSearchService != null) {
                        mSearchService.searchDevice();
                    }
                    return false;
                }
            });
            mSearchFailedDialog.setCancelButton(getStringValue(R.string.search_failed_cancel));
        }
        if (!mSearchFailedDialog.isShow()) {
            mSearchFailedDialog.show();
        }
    }

    /**
     * 当前未连接到设备提示
     */
    private void showConnectionFailedDialog() {
        // Shown when an automatic connect fails, and closed again by a later successful connect.
        if (mConnectionFailedDialog == null) {
            mConnectionFailedDialog = MessageDialog.build();
            mConnectionFailedDialog.setTitle(getStringValue(R.string.connection_failed_title));
            mConnectionFailedDialog.setMessage(getStringValue(R.string.connection_failed_message));
            mConnectionFailedDialog.setOkButton(getStringValue(R.string.connection_failed_ok));
            mConnectionFailedDialog.setCancelButton(getStringValue(R.string.connection_failed_cancel));
        }
        if (!mConnectionFailedDialog.isShow()) {
            mConnectionFailedDialog.show();
        }
    }

    /**
     * 当前连接到设备已经断开提示
     */
    private void showDisConnectionFailedDialog() {
        // Shown on disconnect, and closed by the next successful connect.
        if (mDisConnectionFailedDialog == null) {
            mDisConnectionFailedDialog = MessageDialog.build();
            mDisConnectionFailedDialog.setTitle(getStringValue(R.string.disconnection_failed_title));
            mDisConnectionFailedDialog.setMessage(getStringValue(R.string.disconnection_failed_message));
            mDisConnectionFailedDialog.setOkButton(getStringValue(R.string.disconnection_failed_ok));
            mDisConnectionFailedDialog.setCancelButton(getStringValue(R.string.disconnection_failed_cancel));
        }
        if (!mDisConnectionFailedDialog.isShow()) {
            mDisConnectionFailedDialog.show();
        }
    }

    /**
     * 当前未连接到设备无法播放视频流提示
     */
    private void showPlayFailedNotConnectedDialog() {
        if (mPlayFailedNotConnectedDialog == null) {
            mPlayFailedNotConnectedDialog = MessageDialog.build();
            mPlayFailedNotConnectedDialog.setTitle(getStringValue(R.string.play_failed_notconnected_title));
            mPlayFailedNotConnectedDialog.setMessage(getStringValue(R.string.play_failed_notconnected_message));
            mPlayFailedNotConnectedDialog.setOkButton(getStringValue(R.string.play_failed_notconnected_ok));
            mPlayFailedNotConnectedDialog.setCancelButton(getStringValue(R.string.play_failed_notconnected_cancel));
        }
        if (!mPlayFailedNotConnectedDialog.isShow()) {
            mPlayFailedNotConnectedDialog.show();
        }
    }

    /**
     * BIND_AUTO_CREATE creates each service if it is not running. Both connections report back
     * later, in no fixed order.
     */
    private void initService() {
        bindService(new Intent(HomeActivity.this, SearchDeviceService.class), mSearchDeviceConnect, Context.BIND_AUTO_CREATE);
        bindService(new Intent(HomeActivity.this, SocketService.class), mSocketConnect, Context.BIND_AUTO_CREATE);
    }

    /**
     * The default until initLanguage loads the stored choice.
     */
    private LANGUAGE mLanguage = LANGUAGE.L_ENGLISH;

    /**
     * Applies mLanguage to the resources, stores it, discards every popup and relabels the menu.
     * It runs at startup and after each language pick in settings.
     */
    private void updateAppLanguageView() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        Locale locale = Locale.ENGLISH;
        // Any value not matched below keeps English. Russian has no Locale constant, so one is
        // built from ru and RU.
        if (mLanguage == LANGUAGE.L_ENGLISH) {
            locale = Locale.ENGLISH;
        } else if (mLanguage == LANGUAGE.L_CHINESE) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (mLanguage == LANGUAGE.L_CHINESE_TW) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (mLanguage == LANGUAGE.L_RUSSIAN) {
            locale = new Locale("ru", "RU");
        }
        config.setLocale(locale);
        // Updating the resource configuration changes which strings later lookups return, and the
        // choice is saved for the next start.
        resources.updateConfiguration(config, dm);
        ShareHelper.setLanguage(mLanguage);
        // Every popup and the device dialog is dismissed and discarded, so the next show rebuilds
        // it through getLanguageContext in the new language. This also closes the settings popup
        // whose language row led here.
        if (mPopupEZoomWindowView != null) {
            mPopupEZoomWindowView.dismiss();
            mPopupEZoomWindowView = null;
        }
        if (mPopupSceneWindowView != null) {
            mPopupSceneWindowView.dismiss();
            mPopupSceneWindowView = null;
        }
        if (mPopupPaletteWindowView != null) {
            mPopupPaletteWindowView.dismiss();
            mPopupPaletteWindowView = null;
        }
        if (mPopupSettingWindowView != null) {
            mPopupSettingWindowView.dismiss();
            mPopupSettingWindowView = null;
        }
        if (mPopupDevicesWindowView != null) {
            mPopupDevicesWindowView.dismiss();
            mPopupDevicesWindowView = null;
        }
        mHomeGalleryText.setText(getStringValue(R.string.home_menu_gallery));
        mHomePictureText.setText(getStringValue(R.string.home_menu_capture));
        // The record label keeps the current recording state in the new language.
        if (mRecordThread != null && mRecordThread.isRecording()) {
            mHomeRecordText.setText(getStringValue(R.string.home_menu_record_stop));
        } else {
            mHomeRecordText.setText(getStringValue(R.string.home_menu_record_start));
        }
        mHomeBlankText.setText(getStringValue(R.string.home_menu_refresh));
        mHomeEZoomText.setText(getStringValue(R.string.home_menu_ezoom));
        mHomeSceneText.setText(getStringValue(R.string.home_menu_scene));
        mHomePaletteText.setText(getStringValue(R.string.home_menu_palette));
        mHomeSettingText.setText(getStringValue(R.string.home_menu_setting));
    }

    //********************************************************************************************************************************//
    //***************************************************************弹窗设置*************************************************************//
    //********************************************************************************************************************************//

    private View.OnClickListener mPopupEZoomWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupEZoomViewClick(v);
        }
    };

    /**
     * Without a connection the popup closes with a failure tip and nothing is sent.
     */
    private void onPopupEZoomViewClick(View v) {
        if (!checkConnectDevice()) {
            tipFailed(R.string.connection_device_failed);
            mPopupEZoomWindowView.dismiss();
            return;
        }
        switch (v.getId()) {
            case R.id.popup_ezoom_1x: {
                mEZoom = RAConfig.EZoom.ZOOM_1;
                break;
            }
            case R.id.popup_ezoom_2x: {
                mEZoom = RAConfig.EZoom.ZOOM_2;
                break;
            }
            case R.id.popup_ezoom_3x: {
                mEZoom = RAConfig.EZoom.ZOOM_3;
                break;
            }
            case R.id.popup_ezoom_4x: {
                mEZoom = RAConfig.EZoom.ZOOM_4;
                break;
            }
            case R.id.popup_ezoom_5x: {
                mEZoom = RAConfig.EZoom.ZOOM_5;
                break;
            }
            case R.id.popup_ezoom_6x: {
                mEZoom = RAConfig.EZoom.ZOOM_6;
                break;
            }
            case R.id.popup_ezoom_7x: {
                mEZoom = RAConfig.EZoom.ZOOM_7;
                break;
            }
        }
        // The chosen zoom is sent, the icons are redrawn and the popup closes. An id outside the
        // seven cases leaves mEZoom unchanged and sends it again.
        mSocketService.setEZoomParameter(mEZoom);
        updatePopupEZoomWindowView();
        mPopupEZoomWindowView.dismiss();
    }

    private CommonPopupWindow mPopupEZoomWindowView;
    private ImageView popup_ezoom_1x;
    private ImageView popup_ezoom_2x;
    private ImageView popup_ezoom_3x;
    private ImageView popup_ezoom_4x;
    private ImageView popup_ezoom_5x;
    private ImageView popup_ezoom_6x;
    private ImageView popup_ezoom_7x;

    /**
     * Needs the base size from the first layout; until then a tap does nothing.
     */
    private void showPopupEZoomWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) {
            return;
        }
        // Asks the device for its current zoom. The reply arrives as an EZoomEvent, which redraws
        // the highlighted icon while the popup is open.
        mSocketService.getEZoomParameter();
        makePopupEZoomWindowView();
        if (mPopupEZoomWindowView == null || mPopupEZoomWindowView.isShowing()) {
            return;
        }
        // Placed left of the right menu. With a base width of 120 and height of 600, x is -250 and
        // y is -590. The popup is 240 wide, so with left gravity its right edge ends 10 px left of
        // the anchor's left edge.
        mPopupEZoomWindowView.showAsDropDown(mHomeRightMenuRoot,
                0 - mPopupWindowBaseWidth * 2 - 10, 0 - mPopupWindowBaseHeight + 10, Gravity.LEFT);
    }

    private void makePopupEZoomWindowView() {
        // Built once with a context in the stored language, twice the base width wide and filling
        // the parent's height. The seven buttons share one listener.
        if (mPopupEZoomWindowView == null) {
            mPopupEZoomWindowView = new CommonPopupWindow.Builder(getLanguageContext(this, ShareHelper.getLanguage()))
                    .setView(R.layout.popup_ezoom_layout)
                    .setBackGroundLevel(1.0f)
                    .setWidthAndHeight(mPopupWindowBaseWidth * 2, ViewGroup.LayoutParams.MATCH_PARENT)
                    .setOutsideTouchable(true).create();
            mPopupEZoomWindowView.setFocusable(true);
            View rootView = mPopupEZoomWindowView.getContentView();
            popup_ezoom_1x = rootView.findViewById(R.id.popup_ezoom_1x);
            popup_ezoom_2x = rootView.findViewById(R.id.popup_ezoom_2x);
            popup_ezoom_3x = rootView.findViewById(R.id.popup_ezoom_3x);
            popup_ezoom_4x = rootView.findViewById(R.id.popup_ezoom_4x);
            popup_ezoom_5x = rootView.findViewById(R.id.popup_ezoom_5x);
            popup_ezoom_6x = rootView.findViewById(R.id.popup_ezoom_6x);
            popup_ezoom_7x = rootView.findViewById(R.id.popup_ezoom_7x);
            popup_ezoom_1x.setOnClickListener(mPopupEZoomWindowViewClick);
            popup_ezoom_2x.setOnClickListener(mPopupEZoomWindowViewClick);
            popup_ezoom_3x.setOnClickListener(mPopupEZoomWindowViewClick);
            popup_ezoom_4x.setOnClickListener(mPopupEZoomWindowViewClick);
            popup_ezoom_5x.setOnClickListener(mPopupEZoomWindowViewClick);
            popup_ezoom_6x.setOnClickListener(mPopupEZoomWindowViewClick);
            popup_ezoom_7x.setOnClickListener(mPopupEZoomWindowViewClick);
        }
        // Runs on every show, so a reused popup opens with the current zoom highlighted.
        updatePopupEZoomWindowView();
    }

    private void updatePopupEZoomWindowView() {
        if (mPopupEZoomWindowView == null) {
            return;
        }
        // A device type string that contains 35 anywhere selects the 35mm icon set; any other type
        // selects the 25mm set.
        if (RAApplication.getDeviceType().getType().indexOf("35") != -1) {
            popup_ezoom_1x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_1 ? R.mipmap.ic_popup_zoom_35mm_1x_focus : R.mipmap.ic_popup_zoom_35mm_1x_normal);
            popup_ezoom_2x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_2 ? R.mipmap.ic_popup_zoom_35mm_2x_focus : R.mipmap.ic_popup_zoom_35mm_2x_normal);
            popup_ezoom_3x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_3 ? R.mipmap.ic_popup_zoom_35mm_3x_focus : R.mipmap.ic_popup_zoom_35mm_3x_normal);
            popup_ezoom_4x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_4 ? R.mipmap.ic_popup_zoom_35mm_4x_focus : R.mipmap.ic_popup_zoom_35mm_4x_normal);
            popup_ezoom_5x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_5 ? R.mipmap.ic_popup_zoom_35mm_5x_focus : R.mipmap.ic_popup_zoom_35mm_5x_normal);
            popup_ezoom_6x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_6 ? R.mipmap.ic_popup_zoom_35mm_6x_focus : R.mipmap.ic_popup_zoom_35mm_6x_normal);
            popup_ezoom_7x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_7 ? R.mipmap.ic_popup_zoom_35mm_7x_focus : R.mipmap.ic_popup_zoom_35mm_7x_normal);
        } else {
            popup_ezoom_1x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_1 ? R.mipmap.ic_popup_zoom_25mm_1x_focus : R.mipmap.ic_popup_zoom_25mm_1x_normal);
            popup_ezoom_2x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_2 ? R.mipmap.ic_popup_zoom_25mm_2x_focus : R.mipmap.ic_popup_zoom_25mm_2x_normal);
            popup_ezoom_3x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_3 ? R.mipmap.ic_popup_zoom_25mm_3x_focus : R.mipmap.ic_popup_zoom_25mm_3x_normal);
            popup_ezoom_4x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_4 ? R.mipmap.ic_popup_zoom_25mm_4x_focus : R.mipmap.ic_popup_zoom_25mm_4x_normal);
            popup_ezoom_5x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_5 ? R.mipmap.ic_popup_zoom_25mm_5x_focus : R.mipmap.ic_popup_zoom_25mm_5x_normal);
            popup_ezoom_6x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_6 ? R.mipmap.ic_popup_zoom_25mm_6x_focus : R.mipmap.ic_popup_zoom_25mm_6x_normal);
            popup_ezoom_7x.setImageResource(mEZoom == RAConfig.EZoom.ZOOM_7 ? R.mipmap.ic_popup_zoom_25mm_7x_focus : R.mipmap.ic_popup_zoom_25mm_7x_normal);
        }
    }

    private View.OnClickListener mPopupSceneWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupSceneViewClick(v);
        }
    };

    /**
     * The same pattern as zoom: with no connection the popup closes with a tip, otherwise the
     * chosen scene is sent and highlighted and the popup closes.
     */
    private void onPopupSceneViewClick(View v) {
        if (!checkConnectDevice()) {
            tipFailed(R.string.connection_device_failed);
            mPopupSceneWindowView.dismiss();
            return;
        }
        switch (v.getId()) {
            case R.id.popup_scene_standard: {
                mScenemodel = RAConfig.SCENEMODEL.STANDARD;
                break;
            }
            case R.id.popup_scene_city: {
                mScenemodel = RAConfig.SCENEMODEL.CITY;
                break;
            }
            case R.id.popup_scene_forest: {
                mScenemodel = RAConfig.SCENEMODEL.FOREST;
                break;
            }
            case R.id.popup_scene_custom1: {
                mScenemodel = RAConfig.SCENEMODEL.CUSTOM1;
                break;
            }
            case R.id.popup_scene_custom2: {
                mScenemodel = RAConfig.SCENEMODEL.CUSTOM2;
                break;
            }
            case R.id.popup_scene_custom3: {
                mScenemodel = RAConfig.SCENEMODEL.CUSTOM3;
                break;
            }
        }
        mSocketService.setSceneParameter(mScenemodel);
        updatePopupSceneWindowView();
        mPopupSceneWindowView.dismiss();
    }

    private CommonPopupWindow mPopupSceneWindowView;
    public View popup_scene_layout;
    private View popup_scene_standard;
    private ImageView popup_scene_standard_select;
    private View popup_scene_city;
    private ImageView popup_scene_city_select;
    private View popup_scene_forest;
    private ImageView popup_scene_forest_select;
    private View popup_scene_custom1;
    private ImageView popup_scene_custom1_select;
    private View popup_scene_custom2;
    private ImageView popup_scene_custom2_select;
    private View popup_scene_custom3;
    private ImageView popup_scene_custom3_select;

    /**
     * Three base widths wide and placed 10 px left of the right menu, with the same vertical
     * offset as the zoom popup. The device is asked for its current scene first.
     */
    private void showPopupSceneWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) {
            return;
        }
        mSocketService.getSceneParameter();
        makePopupSceneWindowView();
        if (mPopupSceneWindowView == null || mPopupSceneWindowView.isShowing()) {
            return;
        }
        mPopupSceneWindowView.showAsDropDown(mHomeRightMenuRoot,
                0 - mPopupWindowBaseWidth * 3 - 10, 0 - mPopupWindowBaseHeight + 10, Gravity.LEFT);
    }

    private void makePopupSceneWindowView() {
        // Built once in the stored language; the six rows share one listener.
        if (mPopupSceneWindowView == null) {
            mPopupSceneWindowView = new CommonPopupWindow.Builder(getLanguageContext(this, ShareHelper.getLanguage()))
                    .setView(R.layout.popup_scene_layout)
                    .setBackGroundLevel(1.0f)
                    .setWidthAndHeight(mPopupWindowBaseWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setOutsideTouchable(true).create();
            mPopupSceneWindowView.setFocusable(true);
            View rootView = mPopupSceneWindowView.getContentView();
            popup_scene_layout = rootView.findViewById(R.id.popup_scene_layout);
            // After the first layout pass with params, each row is set to (base height - 20) / 8.
            // A base of 600 gives 72.5, which is cut to 72 px. Rows without layout params get new
            // LinearLayout params.
            popup_scene_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (popup_scene_layout.getLayoutParams() == null) {
                        return;
                    }
                    popup_scene_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (popup_scene_layout instanceof ViewGroup) {
                        int childHeight = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                        for (int i = 0; i < ((ViewGroup) popup_scene_layout).getChildCount(); i++) {
                            View childView = ((ViewGroup) popup_scene_layout).getChildAt(i);
                            ViewGroup.LayoutParams childViewLayoutParams = childView.getLayoutParams();
                            if (childViewLayoutParams == null) {
                                childViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, childHeight);
                            }
                            childViewLayoutParams.height = childHeight;
                            childView.setLayoutParams(childViewLayoutParams);
                        }
                    }
                }
            });
            popup_scene_standard = popup_scene_layout.findViewById(R.id.popup_scene_standard);
            popup_scene_standard_select = popup_scene_layout.findViewById(R.id.popup_scene_standard_select);

            popup_scene_city = popup_scene_layout.findViewById(R.id.popup_scene_city);
            popup_scene_city_select = popup_scene_layout.findViewById(R.id.popup_scene_city_select);

            popup_scene_forest = popup_scene_layout.findViewById(R.id.popup_scene_forest);
            popup_scene_forest_select = popup_scene_layout.findViewById(R.id.popup_scene_forest_select);

            popup_scene_custom1 = popup_scene_layout.findViewById(R.id.popup_scene_custom1);
            popup_scene_custom1_select = popup_scene_layout.findViewById(R.id.popup_scene_custom1_select);

            popup_scene_custom2 = popup_scene_layout.findViewById(R.id.popup_scene_custom2);
            popup_scene_custom2_select = popup_scene_layout.findViewById(R.id.popup_scene_custom2_select);

            popup_scene_custom3 = popup_scene_layout.findViewById(R.id.popup_scene_custom3);
            popup_scene_custom3_select = popup_scene_layout.findViewById(R.id.popup_scene_custom3_select);

            popup_scene_standard.setOnClickListener(mPopupSceneWindowViewClick);
            popup_scene_city.setOnClickListener(mPopupSceneWindowViewClick);
            popup_scene_forest.setOnClickListener(mPopupSceneWindowViewClick);
            popup_scene_custom1.setOnClickListener(mPopupSceneWindowViewClick);
            popup_scene_custom2.setOnClickListener(mPopupSceneWindowViewClick);
            popup_scene_custom3.setOnClickListener(mPopupSceneWindowViewClick);
        }
        // Redrawn on every show, as with the zoom popup.
        updatePopupSceneWindowView();
    }

    /**
     * Exactly one select mark shows focus, the one that matches mScenemodel.
     */
    private void updatePopupSceneWindowView() {
        if (mPopupSceneWindowView == null) {
            return;
        }
        popup_scene_standard_select.setImageResource(mScenemodel == RAConfig.SCENEMODEL.STANDARD ? R.mipmap.ic_popup_scene_select_focus : R.mipmap.ic_popup_scene_select_normal);
        popup_scene_city_select.setImageResource(mScenemodel == RAConfig.SCENEMODEL.CITY ? R.mipmap.ic_popup_scene_select_focus : R.mipmap.ic_popup_scene_select_normal);
        popup_scene_forest_select.setImageResource(mScenemodel == RAConfig.SCENEMODEL.FOREST ? R.mipmap.ic_popup_scene_select_focus : R.mipmap.ic_popup_scene_select_normal);
        popup_scene_custom1_select.setImageResource(mScenemodel == RAConfig.SCENEMODEL.CUSTOM1 ? R.mipmap.ic_popup_scene_select_focus : R.mipmap.ic_popup_scene_select_normal);
        popup_scene_custom2_select.setImageResource(mScenemodel == RAConfig.SCENEMODEL.CUSTOM2 ? R.mipmap.ic_popup_scene_select_focus : R.mipmap.ic_popup_scene_select_normal);
        popup_scene_custom3_select.setImageResource(mScenemodel == RAConfig.SCENEMODEL.CUSTOM3 ? R.mipmap.ic_popup_scene_select_focus : R.mipmap.ic_popup_scene_select_normal);
    }

    private View.OnClickListener mPopupPaletteWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupPaletteViewClick(v);
        }
    };

    /**
     * The same pattern as the other popups: a connection check, then the picked palette is sent
     * and highlighted and the popup closes.
     */
    private void onPopupPaletteViewClick(View v) {
        if (!checkConnectDevice()) {
            tipFailed(R.string.connection_device_failed);
            mPopupPaletteWindowView.dismiss();
            return;
        }
        switch (v.getId()) {
            case R.id.popup_palette_rainbow: {
                mPalette = RAConfig.PALETTES.RAINBOW;
                break;
            }
            case R.id.popup_palette_iron: {
                mPalette = RAConfig.PALETTES.IRON;
                break;
            }
            case R.id.popup_palette_cool: {
                mPalette = RAConfig.PALETTES.COOL;
                break;
            }
            case R.id.popup_palette_whitehot: {
                mPalette = RAConfig.PALETTES.WHITEHOT;
                break;
            }
            case R.id.popup_palette_blackhot: {
                mPalette = RAConfig.PALETTES.BLACKHOT;
                break;
            }
            case R.id.popup_palette_firehot: {
                mPalette = RAConfig.PALETTES.FIREHOT;
                break;
            }
        }
        mSocketService.setPaletteParameter(mPalette);
        updatePopupPaletteWindowView();
        mPopupPaletteWindowView.dismiss();
    }

    /**
     * Null until the popup is first built; palette events before then only update mPalette.
     */
    private void updatePopupPaletteWindowView() {
        if (mPopupPaletteWindowView == null) {
            return;
        }
        popup_palette_rainbow_select.setImageResource(mPalette == RAConfig.PALETTES.RAINBOW ? R.mipmap.ic_popup_palette_select_focus : R.mipmap.ic_popup_palette_select_normal);
        popup_palette_iron_select.setImageResource(mPalette == RAConfig.PALETTES.IRON ? R.mipmap.ic_popup_palette_select_focus : R.mipmap.ic_popup_palette_select_normal);
        popup_palette_cool_select.setImageResource(mPalette == RAConfig.PALETTES.COOL ? R.mipmap.ic_popup_palette_select_focus : R.mipmap.ic_popup_palette_select_normal);
        popup_palette_whitehot_select.setImageResource(mPalette == RAConfig.PALETTES.WHITEHOT ? R.mipmap.ic_popup_palette_select_focus : R.mipmap.ic_popup_palette_select_normal);
        popup_palette_blackhot_select.setImageResource(mPalette == RAConfig.PALETTES.BLACKHOT ? R.mipmap.ic_popup_palette_select_focus : R.mipmap.ic_popup_palette_select_normal);
        popup_palette_firehot_select.setImageResource(mPalette == RAConfig.PALETTES.FIREHOT ? R.mipmap.ic_popup_palette_select_focus : R.mipmap.ic_popup_palette_select_normal);
    }

    private CommonPopupWindow mPopupPaletteWindowView;
    private View mPopupPaletteLayout;
    private View popup_palette_rainbow;
    private ImageView popup_palette_rainbow_select;
    private View popup_palette_iron;
    private ImageView popup_palette_iron_select;
    private View popup_palette_cool;
    private ImageView popup_palette_cool_select;
    private View popup_palette_whitehot;
    private ImageView popup_palette_whitehot_select;
    private View popup_palette_blackhot;
    private ImageView popup_palette_blackhot_select;
    private View popup_palette_firehot;
    private ImageView popup_palette_firehot_select;

    private void showPopupPaletteWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) {
            return;
        }
        // Requests the device's current palette first; the reply arrives as a PaletteEvent.
        mSocketService.getPaletteParameter();
        makePopupPaletteWindowView();
        if (mPopupPaletteWindowView == null || mPopupPaletteWindowView.isShowing()) {
            return;
        }
        mPopupPaletteWindowView.showAsDropDown(mHomeRightMenuRoot,
                0 - mPopupWindowBaseWidth * 3 - 10, 0 - mPopupWindowBaseHeight + 10, Gravity.LEFT);
    }

    private void makePopupPaletteWindowView() {
        // Built once in the stored language and three base widths wide. Rows are sized after
        // layout, as in the scene popup.
        if (mPopupPaletteWindowView == null) {
            mPopupPaletteWindowView = new CommonPopupWindow.Builder(getLanguageContext(this, ShareHelper.getLanguage()))
                    .setView(R.layout.popup_palette_layout)
                    .setBackGroundLevel(1.0f)
                    .setWidthAndHeight(mPopupWindowBaseWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setOutsideTouchable(true).create();
            mPopupPaletteWindowView.setFocusable(true);
            mPopupPaletteLayout = mPopupPaletteWindowView.getContentView().findViewById(R.id.popup_palette_layout);
            popup_palette_rainbow = mPopupPaletteLayout.findViewById(R.id.popup_palette_rainbow);
            popup_palette_rainbow.setOnClickListener(mPopupPaletteWindowViewClick);
            popup_palette_rainbow_select = mPopupPaletteLayout.findViewById(R.id.popup_palette_rainbow_select);

            popup_palette_iron = mPopupPaletteLayout.findViewById(R.id.popup_palette_iron);
            popup_palette_iron.setOnClickListener(mPopupPaletteWindowViewClick);
            popup_palette_iron_select = mPopupPaletteLayout.findViewById(R.id.popup_palette_iron_select);

            popup_palette_cool = mPopupPaletteLayout.findViewById(R.id.popup_palette_cool);
            popup_palette_cool.setOnClickListener(mPopupPaletteWindowViewClick);
            popup_palette_cool_select = mPopupPaletteLayout.findViewById(R.id.popup_palette_cool_select);

            popup_palette_whitehot = mPopupPaletteLayout.findViewById(R.id.popup_palette_whitehot);
            popup_palette_whitehot.setOnClickListener(mPopupPaletteWindowViewClick);
            popup_palette_whitehot_select = mPopupPaletteLayout.findViewById(R.id.popup_palette_whitehot_select);

            popup_palette_blackhot = mPopupPaletteLayout.findViewById(R.id.popup_palette_blackhot);
            popup_palette_blackhot.setOnClickListener(mPopupPaletteWindowViewClick);
            popup_palette_blackhot_select = mPopupPaletteLayout.findViewById(R.id.popup_palette_blackhot_select);

            popup_palette_firehot = mPopupPaletteLayout.findViewById(R.id.popup_palette_firehot);
            popup_palette_firehot.setOnClickListener(mPopupPaletteWindowViewClick);
            popup_palette_firehot_select = mPopupPaletteLayout.findViewById(R.id.popup_palette_firehot_select);

            mPopupPaletteLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mPopupPaletteLayout.getLayoutParams() == null) {
                        return;
                    }
                    mPopupPaletteLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mPopupPaletteLayout instanceof ViewGroup) {
                        int childHeight = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                        for (int i = 0; i < ((ViewGroup) mPopupPaletteLayout).getChildCount(); i++) {
                            View childView = ((ViewGroup) mPopupPaletteLayout).getChildAt(i);
                            ViewGroup.LayoutParams childViewLayoutParams = childView.getLayoutParams();
                            if (childViewLayoutParams == null) {
                                childViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, childHeight);
                            }
                            childViewLayoutParams.height = childHeight;
                            childView.setLayoutParams(childViewLayoutParams);
                        }
                    }
                }
            });
            // Icons are set here only when the popup is first built. Later changes reach them
            // through clicks and PaletteEvent.
            updatePopupPaletteWindowView();
        }
    }

    /**
     * 设置弹窗点击View事件
     */
    private View.OnClickListener mPopupSettingWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupSettingViewClick(v);
        }
    };

    /**
     * Rows are routed by id. Only the rows that reach the device look at the connection state; the
     * language, device list and version rows do not.
     */
    private void onPopupSettingViewClick(View v) {
        switch (v.getId()) {
            case R.id.popup_setting_synctime: {
                if (!checkConnectDevice()) {
                    PopTip.show(getStringValue(R.string.connection_device_failed));
                } else {
                    // The result arrives as a SynctimeEvent.
                    mSocketService.syncDeviceTime();
                }
                mPopupSettingWindowView.dismiss();
                break;
            }
            case R.id.popup_setting_devices:
            case R.id.popup_setting_search: {
                if (v.getId() == R.id.popup_setting_search) {
                    show("搜索设备");
                    // Searching needs WLAN; without it the popup closes with a failure tip.
                    if (!XHelper.isConnectWLAN()) {
                        mPopupSettingWindowView.dismiss();
                        tipFailed(R.string.search_nowlan_message);
                        return;
                    }
                    // If a search is already running or the service is unbound, the popup simply
                    // closes. When a device is already connected, the search is skipped with a
                    // success tip.
                    if (mSearchService != null && !mSearchService.isSearch()) {
                        if (mSocketService.isConnect()) {
                            mPopupSettingWindowView.dismiss();
                            tipSuccess(R.string.search_connected_message);
                            return;
                        }
                        mSearchService.searchDevice();
                    }
                } else if (v.getId() == R.id.popup_setting_devices) {
                    show("显示所有设备");
                    // The device list opens in its own bottom dialog, and the settings popup then
                    // closes.
                    showPopupDevicesWindowView();
                }
                mPopupSettingWindowView.dismiss();
                break;
            }
            case R.id.popup_setting_language_english:
            case R.id.popup_setting_language_russian:
            case R.id.popup_setting_language_chinese:
            case R.id.popup_setting_language_chinese_tw:
                if (v.getId() == R.id.popup_setting_language_english) {
                    mLanguage = LANGUAGE.L_ENGLISH;
                } else if (v.getId() == R.id.popup_setting_language_chinese) {
                    mLanguage = LANGUAGE.L_CHINESE;
                } else if (v.getId() == R.id.popup_setting_language_russian) {
                    mLanguage = LANGUAGE.L_RUSSIAN;
                } else if (v.getId() == R.id.popup_setting_language_chinese_tw) {
                    mLanguage = LANGUAGE.L_CHINESE_TW;
                }
                // No dismiss follows, because updateAppLanguageView closes and discards this popup
                // itself.
                updateAppLanguageView();
                break;
            case R.id.popup_setting_version: {
                // Closes the popup before showing the version dialog.
                mPopupSettingWindowView.dismiss();
                String text = getStringValue(R.string.app_name) + " [ 1.0.2.23 ] ";
                MessageDialog
                        .build()
                        .setTitle(getStringValue(R.string.popup_setting_version_title))
                        .setMessage(text)
                        .setOkButton(getStringValue(R.string.popup_setting_version_ok))
                        .show();
                break;
            }
        }
    }

    /**
     * 设置弹窗View声明
     */
    private CommonPopupWindow mPopupSettingWindowView;
    private View mPopupSettingLayout;
    private View mPopupSettingSynctime;
    private View mPopupSettingDevices;
    private View mPopupSettingSearch;
    private View mPopupSettingVersion;
    private View mPopupSettingLanguageEnglish;
    private ImageView mPopupSettingLanguageEnglishSelect;
    private View mPopupSettingLanguageRussian;
    private ImageView mPopupSettingLanguageRussianSelect;
    private View mPopupSettingLanguageChinese;
    private ImageView mPopupSettingLanguageChineseSelect;
    private View mPopupSettingLanguageChineseTW;
    private ImageView mPopupSettingLanguageChineseTWSelect;

    /**
     * 更新设置弹窗视图
     */
    private void updatePopupSettingWindowView() {
        // Called only when the popup is first built. This is enough because a language change
        // discards the popup and the next show rebuilds it with fresh marks.
        if (mPopupSettingWindowView == null) {
            return;
        }
        mPopupSettingLanguageEnglishSelect.setImageResource(mLanguage == LANGUAGE.L_ENGLISH ? R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
        mPopupSettingLanguageRussianSelect.setImageResource(mLanguage == LANGUAGE.L_RUSSIAN ? R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
        mPopupSettingLanguageChineseSelect.setImageResource(mLanguage == LANGUAGE.L_CHINESE ? R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
        mPopupSettingLanguageChineseTWSelect.setImageResource(mLanguage == LANGUAGE.L_CHINESE_TW ? R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
    }

    /**
     * 显示设置弹窗
     */
    private void showPopupSettingWindowView() {
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) {
            return;
        }
        // Unlike the zoom, scene and palette popups, nothing is requested from the device before
        // showing.
        makePopupSettingWindowView();
        if (mPopupSettingWindowView == null || mPopupSettingWindowView.isShowing()) {
            return;
        }
        mPopupSettingWindowView.showAsDropDown(mHomeRightMenuRoot,
                0 - mPopupWindowBaseWidth * 3 - 10, 0 - mPopupWindowBaseHeight + 10, Gravity.LEFT);
    }

    /**
     * 制作设置弹窗View对象
     */
    private void makePopupSettingWindowView() {
        if (mPopupSettingWindowView == null) {
            mPopupSettingWindowView = new CommonPopupWindow.Builder(getLanguageContext(this, ShareHelper.getLanguage()))
                    .setView(R.layout.popup_settings_layout)
                    .setBackGroundLevel(1.0f)
                    .setWidthAndHeight(mPopupWindowBaseWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setOutsideTouchable(true).create();
            mPopupSettingWindowView.setFocusable(true);
            mPopupSettingLayout = mPopupSettingWindowView.getContentView().findViewById(R.id.popup_setting_layout);

            mPopupSettingSearch = mPopupSettingLayout.findViewById(R.id.popup_setting_search);
            mPopupSettingSearch.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingDevices = mPopupSettingLayout.findViewById(R.id.popup_setting_devices);
            mPopupSettingDevices.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingSynctime = mPopupSettingLayout.findViewById(R.id.popup_setting_synctime);
            mPopupSettingSynctime.setOnClickListener(mPopupSettingWindowViewClick);

            mPopupSettingLanguageEnglish = mPopupSettingLayout.findViewById(R.id.popup_setting_language_english);
            mPopupSettingLanguageEnglish.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageEnglishSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_english_select);

            mPopupSettingLanguageRussian = mPopupSettingLayout.findViewById(R.id.popup_setting_language_russian);
            mPopupSettingLanguageRussian.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageRussianSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_russian_select);

            mPopupSettingLanguageChinese = mPopupSettingLayout.findViewById(R.id.popup_setting_language_chinese);
            mPopupSettingLanguageChinese.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageChineseSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_chinese_select);

            mPopupSettingLanguageChineseTW = mPopupSettingLayout.findViewById(R.id.popup_setting_language_chinese_tw);
            mPopupSettingLanguageChineseTW.setOnClickListener(mPopupSettingWindowViewClick);
            mPopupSettingLanguageChineseTWSelect = mPopupSettingLayout.findViewById(R.id.popup_setting_language_chinese_tw_select);

            mPopupSettingVersion = mPopupSettingLayout.findViewById(R.id.popup_setting_version);
            mPopupSettingVersion.setOnClickListener(mPopupSettingWindowViewClick);

            // Once the layout has a nonzero measured area, each row is resized to (base height -
            // 20) / 8, as in the scene popup.
            mPopupSettingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mPopupSettingLayout.getMeasuredWidth() * mPopupSettingLayout.getMeasuredHeight() <= 0) {
                        return;
                    }
                    mPopupSettingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mPopupSettingLayout instanceof ViewGroup) {
                        int childHeight = (int) ((mPopupWindowBaseHeight - 20) / 8.0f);
                        for (int i = 0; i < ((ViewGroup) mPopupSettingLayout).getChildCount(); i++) {
                            View childView = ((ViewGroup) mPopupSettingLayout).getChildAt(i);
                            ViewGroup.LayoutParams childViewLayoutParams = childView.getLayoutParams();
                            if (childViewLayoutParams == null) {
                                childViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, childHeight);
                            }
                            childViewLayoutParams.height = childHeight;
                            childView.setLayoutParams(childViewLayoutParams);
                        }
                    }
                }
            });
            updatePopupSettingWindowView();
        }
    }

    /**
     * 显示设备搜索设备View声明
     */
    private BottomDialog mPopupDevicesWindowView;
    private View mPopupDevicesRoot;
    private View mPopupDevicesSearch;
    private View mPopupDevicesConfirm;
    private ListView mPopupDeviceListView;
    /**
     * Dialog root height, 0.6 of the base height.
     */
    private int mPopupDevicesRootHeight;
    /**
     * List height: the root height minus the button height dimension.
     */
    private int mPopupDevicesListViewHeight;
    private DevicesAdapter mPopupDevicesAdapter;

    /**
     * 显示所有设备窗口布局点击处理
     */
    private View.OnClickListener mPopupDevicesWindowViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPopupDevicesViewClick(v);
        }
    };

    /**
     * Search starts a new search if none is running, and the results refresh the open list through
     * onSearchEvent. Confirm only closes the dialog.
     */
    private void onPopupDevicesViewClick(View v) {
        switch (v.getId()) {
            case R.id.popup_devices_search: {
                if (mSearchService != null && !mSearchService.isSearch()) {
                    mSearchService.searchDevice();
                }
                break;
            }
            case R.id.popup_devices_confirm: {
                mPopupDevicesWindowView.dismiss();
                break;
            }
        }
    }

    /**
     * 显示所有设备弹窗
     */
    private void showPopupDevicesWindowView() {
        // Also needs the base size, since the dialog height is derived from it.
        if (mPopupWindowBaseWidth <= 0 || mPopupWindowBaseHeight <= 0) {
            return;
        }
        makePopupDevicesWindowView();
        if (mPopupDevicesWindowView == null || mPopupDevicesWindowView.isShow()) {
            return;
        }
        mPopupDevicesWindowView.show();
    }

    private void makePopupDevicesWindowView() {
        if (mPopupDevicesWindowView == null) {
            // Views are found and sized when the dialog binds its layout. With a base height of
            // 600 the root is 360 px; if the button dimension were 48 px, the list would get 312
            // px.
            mPopupDevicesWindowView = BottomDialog.build(new OnBindView<BottomDialog>(R.layout.popup_devices_layout) {
                @Override
                public void onBind(BottomDialog dialog, View v) {
                    mPopupDevicesRoot = v;
                    mPopupDeviceListView = mPopupDevicesRoot.findViewById(R.id.popup_devices_listview);
                    mPopupDevicesSearch = mPopupDevicesRoot.findViewById(R.id.popup_devices_search);
                    mPopupDevicesConfirm = mPopupDevicesRoot.findViewById(R.id.popup_devices_confirm);
                    mPopupDevicesSearch.setOnClickListener(mPopupDevicesWindowViewClick);
                    mPopupDevicesConfirm.setOnClickListener(mPopupDevicesWindowViewClick);
                    mPopupDevicesRootHeight = (int) (mPopupWindowBaseHeight * 0.6f);
                    mPopupDevicesListViewHeight = mPopupDevicesRootHeight - getResources().getDimensionPixelSize(R.dimen.popup_devices_button_height);

                    // Both listeners wait for a first usable layout, apply the computed height
                    // once, then remove themselves.
                    mPopupDevicesRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mPopupDevicesRoot.getMeasuredWidth() * mPopupDevicesRoot.getMeasuredHeight() <= 0 ||
                                    mPopupDevicesRoot.getLayoutParams() == null) {
                                return;
                            }
                            mPopupDevicesRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.LayoutParams layoutParams = mPopupDevicesRoot.getLayoutParams();
                            layoutParams.height = mPopupDevicesRootHeight;
                            mPopupDevicesRoot.setLayoutParams(layoutParams);
                        }
                    });
                    mPopupDeviceListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mPopupDeviceListView.getLayoutParams() == null) {
                                return;
                            }
                            mPopupDeviceListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.LayoutParams layoutParams = mPopupDeviceListView.getLayoutParams();
                            layoutParams.height = mPopupDevicesListViewHeight;
                            mPopupDeviceListView.setLayoutParams(layoutParams);
                        }
                    });

                    // Filled from the search service's current list and marked with the current
                    // connection. Search and connection events keep it up to date while it exists.
                    mPopupDevicesAdapter = new DevicesAdapter(HomeActivity.this, mSearchService.getSearchDevices(), mPopupDevicesListViewHeight);
                    mPopupDevicesAdapter.setConnectionDevice(mSocketService.getConnectionDevice());
                    mPopupDeviceListView.setAdapter(mPopupDevicesAdapter);
                    mPopupDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            RemoteDevice device = (RemoteDevice) mPopupDevicesAdapter.getItem(position);
                            // Entries with an empty host are ignored.
                            if (TextUtils.isEmpty(device.host)) {
                                show("点击空设备名选项，不处理");
                                return;
                            }

                            if (mSocketService != null) {
                                // Picking a different device, or any device while none is
                                // connected, stops recording, releases the player and connects
                                // with false as the automatic flag. Picking the device that is
                                // already connected only closes the dialog.
                                if (mSocketService.getConnectionDevice() == null || !mSocketService.getConnectionDevice().host.equals(device.host)) {
                                    stopRecord();
                                    ffmpeg.release();
                                    mPopupDevicesWindowView.dismiss();
                                    mSocketService.connectDevice(device, false);
                                } else {
                                    mPopupDevicesWindowView.dismiss();
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
