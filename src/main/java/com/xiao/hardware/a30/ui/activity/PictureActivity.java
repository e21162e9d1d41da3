/*
 * Lists device pictures in a grid and shows one at a time in a detail panel with its file name,
 * capture time, resolution, size and storage. showPictures fills mPictureFiles from PicturesHelper
 * and hands it to a PictureAdapter; grid taps and horizontal swipes set mPictureIndex and call
 * showPicture, which reads that shared list and index. Back, from the title bar or the system,
 * first closes an open detail panel before finishing. A bottom menu acts on the adapter's
 * selection: toggling select-all, sharing up to nine pictures, or deleting after confirmation on a
 * worker thread followed by a reload.
 */
package com.xiao.hardware.a30.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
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
import com.xiao.hardware.a30.adapter.PictureAdapter;
import com.xiao.hardware.a30.base.BaseActivity;
import com.xiao.hardware.a30.bean.PictureDetails;
import com.xiao.hardware.a30.bean.PictureUri;
import com.xiao.hardware.a30.helper.FileHelper;
import com.xiao.hardware.a30.helper.PicturesHelper;

import java.util.ArrayList;
import java.util.List;

public class PictureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Text views of the detail info panel, plus the title, which shows either the screen title or
     * an "n / total" counter while a picture is open.
     */
    private TextView picture_titlebar_title, picture_detailed_filename, picture_detailed_capturetime,
            picture_detailed_resolution, picture_detailed_filesize, picture_detailed_storage;

    private View picture_titlebar_back, picture_titlebar_menu, picture_nothing_layout, picture_nothing_search,
            picture_detailed_layout, picture_detailed_info;

    private GridView picture_gridview;
    private ImageView picture_detailed_image;
    /**
     * List from the latest showPictures call; it is replaced on each reload and read by the grid
     * click, the swipe handler and showPicture.
     */
    private List<PictureUri> mPictureFiles;
    private PictureAdapter mPictureAdapter;
    /**
     * Position in mPictureFiles of the picture in the detail panel; -1 until a grid item is
     * tapped.
     */
    private int mPictureIndex = -1;

    @Override
    protected int onLayout() {
        return R.layout.activity_picture;
    }

    @Override
    protected void onInitView() {
        picture_titlebar_back = findViewById(R.id.picture_titlebar_back);
        picture_titlebar_title = findViewById(R.id.picture_titlebar_title);
        picture_titlebar_menu = findViewById(R.id.picture_titlebar_menu);
        picture_gridview = findViewById(R.id.picture_gridview);
        picture_nothing_layout = findViewById(R.id.picture_nothing_layout);
        picture_nothing_search = findViewById(R.id.picture_nothing_search);
        picture_detailed_layout = findViewById(R.id.picture_detailed_layout);
        picture_detailed_image = findViewById(R.id.picture_detailed_image);
        picture_detailed_info = findViewById(R.id.picture_detailed_info);

        picture_detailed_filename = findViewById(R.id.picture_detailed_filename);
        picture_detailed_capturetime = findViewById(R.id.picture_detailed_capturetime);
        picture_detailed_resolution = findViewById(R.id.picture_detailed_resolution);
        picture_detailed_filesize = findViewById(R.id.picture_detailed_filesize);
        picture_detailed_storage = findViewById(R.id.picture_detailed_storage);

        picture_titlebar_back.setOnClickListener(this);
        picture_titlebar_menu.setOnClickListener(this);
        picture_nothing_search.setOnClickListener(this);

        // Distinguishes swipes from taps on the detail image by comparing the horizontal positions
        // at finger down and finger up.
        picture_detailed_image.setOnTouchListener(new View.OnTouchListener() {
            private float downX, upX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN only records the start X; the decision is made at ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    downX = event.getX();
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = event.getX();
                    // Horizontal movement over 25 px counts as a swipe: down at 300 and up at 200
                    // differ by 100, and since downX > upX (finger moved left) the index advances
                    // to the next picture.
                    if (Math.abs(downX - upX) > 25) {
                        // With a single picture there is nowhere to move, so swipes are ignored.
                        if (mPictureFiles != null && mPictureFiles.size() > 1) {
                            if (downX > upX) mPictureIndex++;
                            else mPictureIndex--;

                            // Wraps around both ends: with 5 pictures, stepping back from 0 gives
                            // -1, reset here to 4; stepping forward from 4 gives 5, which fails
                            // the next check and becomes 0.
                            mPictureIndex = mPictureIndex < 0 ? (mPictureFiles.size() - 1) : mPictureIndex;
                            mPictureIndex = mPictureIndex < mPictureFiles.size() ? mPictureIndex : 0;
                            showPicture();
                        }
                    } else {
                        // Movement of 25 px or less is treated as a tap and toggles the info panel
                        // between shown and gone.
                        int visi = picture_detailed_info.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                        picture_detailed_info.setVisibility(visi);
                    }
                }
                // Returning true consumes the gesture, so this listener keeps receiving events
                // through ACTION_UP.
                return true;
            }
        });
    }

    @Override
    protected void onInitData() {
        // The list is loaded here at start-up; the empty-state search button and a finished delete
        // load it again.
        showPictures();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picture_titlebar_back:
                // A back press first closes an open detail panel; the screen finishes only when
                // the panel was already hidden.
                if (!interceptBackClick())
                    finish();
                break;
            case R.id.picture_nothing_search:
                // Rescans pictures from the empty placeholder; the success tip is shown whether or
                // not anything was found.
                showPictures();
                tipSuccess(R.string.media_search_message);
                break;
            case R.id.picture_titlebar_menu:
                showMenu();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!interceptBackClick())
            finish();
    }

    /**
     * Returns true after closing the detail panel, restoring the menu button and screen title that
     * showPicture replaced; returns false when the panel was already hidden, so callers go on to
     * finish.
     */
    private boolean interceptBackClick() {
        if (picture_detailed_layout.getVisibility() == View.VISIBLE) {
            picture_detailed_layout.setVisibility(View.GONE);
            picture_titlebar_menu.setVisibility(View.VISIBLE);
            picture_titlebar_title.setText(getStringValue(R.string.media_title_picture_message));
            return true;
        }
        return false;
    }


    /**
     * 显示图片
     */
    private void showPictures() {
        // Each call fetches a fresh list and replaces the old one, so an index kept from before a
        // reload may point at a different picture.
        mPictureFiles = PicturesHelper.getPictures();
        if (mPictureFiles != null && mPictureFiles.size() > 0) {
            picture_gridview.setVisibility(View.VISIBLE);
            picture_nothing_layout.setVisibility(View.GONE);
            picture_detailed_layout.setVisibility(View.GONE);

            // The adapter and its item click listener are created only on the first non-empty
            // load; later loads just hand the new list to the same adapter.
            if (mPictureAdapter == null) {
                mPictureAdapter = new PictureAdapter(PictureActivity.this);
                picture_gridview.setAdapter(mPictureAdapter);

                picture_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The grid position is used directly as the index into mPictureFiles,
                        // relying on the adapter showing the list in that order.
                        mPictureIndex = position;
                        showPicture();
                    }
                });
            }
            mPictureAdapter.setPictureFiles(mPictureFiles);
            return;
        }
        // Null or empty list: hide the grid and detail panel and show the placeholder with its
        // search button.
        picture_gridview.setVisibility(View.GONE);
        picture_nothing_layout.setVisibility(View.VISIBLE);
        picture_detailed_layout.setVisibility(View.GONE);
    }

    /**
     * 显示图片详细
     */
    private void showPicture() {
        // An empty list or an out-of-range index leaves the view unchanged.
        if (mPictureFiles != null && mPictureFiles.size() > 0 && mPictureIndex >= 0 && mPictureIndex < mPictureFiles.size()) {
            picture_titlebar_menu.setVisibility(View.GONE);
            picture_detailed_layout.setVisibility(View.VISIBLE);
            // One-based counter: index 2 of 10 pictures shows "3 / 10".
            picture_titlebar_title.setText((mPictureIndex + 1) + " / " + mPictureFiles.size());

            // Glide loads the image from the picture's Uri without blocking, and shows the
            // placeholder image if loading fails.
            Glide.with(PictureActivity.this).load(mPictureFiles.get(mPictureIndex).picture_uri)
                    .error(R.mipmap.ic_picture_placeholder).into(picture_detailed_image);

            PictureDetails pictureDetails = PicturesHelper.getPictureDetails(mPictureFiles.get(mPictureIndex));
            picture_detailed_filename.setText(pictureDetails.picture_name);
            picture_detailed_capturetime.setText(pictureDetails.picture_capturetime);
            picture_detailed_resolution.setText(pictureDetails.picture_resolution);
            // The raw file size goes through FileHelper.getFileSize to become display text.
            picture_detailed_filesize.setText(FileHelper.getFileSize(pictureDetails.picture_filesize));
            picture_detailed_storage.setText(pictureDetails.picture_storage);
        }
    }

    /**
     * 显示菜单菜单
     */
    private void showMenu() {
        // The first item's label reflects current state: the deselect text when everything is
        // selected, otherwise the select text, including when no adapter exists yet.
        String selectMenu = mPictureAdapter != null && mPictureAdapter.isAllSelected() ?
                getStringValue(R.string.gallery_menu_deselect) : getStringValue(R.string.gallery_menu_select);

        BottomMenu.show(new String[]{
                selectMenu,
                getStringValue(R.string.gallery_menu_share),
                getStringValue(R.string.gallery_menu_delete)
        })
                .setMessage(getStringValue(R.string.media_title_picture_message) + "\n")
                .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                    @Override
                    public boolean onClick(BottomMenu dialog, CharSequence text, int which) {
                        // which is the position in the array above: 0 toggles selection, 1 shares,
                        // 2 deletes.
                        if (which == 0) {
                            if (mPictureAdapter != null) {
                                if (mPictureAdapter.isAllSelected())
                                    mPictureAdapter.deselectAll();
                                else
                                    mPictureAdapter.selectAll();
                            }
                        } else if (which == 1) {
                            onShareSelectedAction();
                        } else if (which == 2) {
                            showDelete();
                        }
                        return false;
                    }
                });
    }

    /**
     * 删除文件
     */
    private void showDelete() {
        // With nothing selected, or no grid loaded yet, only a failure tip is shown and no dialog
        // opens.
        if (mPictureAdapter == null || mPictureAdapter.getSelectPictureFiles().size() <= 0) {
            tipFailed(R.string.media_title_delete_message_1);
            return;
        }
        MessageDialog.build().setTitle(getStringValue(R.string.media_delete_title))
                .setMessage(getStringValue(R.string.media_delete_message))
                .setOkButton(getStringValue(R.string.media_delete_ok), new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        // Deletion runs on a new thread, away from the click callback; the grid
                        // refresh is posted through mHandler instead of touching views from this
                        // thread.
                        new Thread(() -> {
                            WaitDialog.show("");
                            if (mPictureAdapter != null)
                                mPictureAdapter.deleteSelectedFiles();
                            WaitDialog.dismiss();
                            tipSuccess(R.string.media_delete_tip_message);
                            // Reloading gives the adapter the remaining pictures, or shows the
                            // placeholder if none are left.
                            mHandler.post(() -> showPictures());
                        }).start();
                        return false;
                    }
                }).setCancelButton(getStringValue(R.string.media_delete_cancel)).show();
    }

    /**
     * 分享图片
     */
    private void onShareSelectedAction() {
        // Sharing needs at least one selected picture.
        if (mPictureAdapter == null || mPictureAdapter.getSelectPictureFiles().size() <= 0) {
            tipFailed(R.string.media_title_share_message_1);
            return;
        }
        List<PictureUri> selectedFiles = mPictureAdapter.getSelectPictureFiles();
        // Upper limit of nine: ten selected pictures are refused with a tip and no chooser opens.
        if (selectedFiles.size() > 9) {
            tipFailed(R.string.media_title_share_message_2);
            return;
        }

        Intent shareIntent = new Intent();
        if (selectedFiles.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, selectedFiles.get(0).picture_uri);
            shareIntent.setType("image/jpeg");
        } else {
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (PictureUri pictureUri : selectedFiles) {
                imageUris.add(pictureUri.picture_uri);
            }
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
        }
        // Wrapping in a chooser makes the user pick a target app each time, with the picture
        // screen's title as the chooser title.
        startActivity(Intent.createChooser(shareIntent, getStringValue(R.string.media_title_picture_message)));
    }
}
