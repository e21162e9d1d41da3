package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.bean.VideoUri;
import com.xiao.hardware.a30.helper.VideosHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Grid of the app's videos in MediaStore. Each item shows its thumbnail, its duration and a
 * selection mark; a tap on the mark selects or deselects that video, a tap elsewhere goes to the
 * grid's own item click listener.
 */
public class VideoAdapter extends BaseAdapter {
    private final Context mContext;
    private List<VideoUri> mFiles = new ArrayList<>();
    /**
     * Selected videos in the order they were selected. deleteSelectedFiles may run on a
     * background thread, so the list is safe to change from there.
     */
    private final List<VideoUri> mSelectFiles = new CopyOnWriteArrayList<>();

    public VideoAdapter(Context context) {
        mContext = context;
    }

    /**
     * Shows a new list, read again from MediaStore, with nothing selected.
     */
    public void setVideoFiles(List<VideoUri> files) {
        mFiles = files;
        mSelectFiles.clear();
        notifyDataSetChanged();
    }

    /**
     * True when there is at least one video and every one is selected.
     */
    public boolean isAllSelected() {
        return mFiles.size() > 0 && mSelectFiles.size() == mFiles.size();
    }

    public void selectAll() {
        mSelectFiles.clear();
        mSelectFiles.addAll(mFiles);
        notifyDataSetChanged();
    }

    public void deselectAll() {
        mSelectFiles.clear();
        notifyDataSetChanged();
    }

    /**
     * A copy of the selection, in the order the videos were selected.
     */
    public List<VideoUri> getSelectVideoFiles() {
        return new ArrayList<>(mSelectFiles);
    }

    /**
     * Deletes each selected video from MediaStore, and with it its file. A video that is
     * deleted leaves the selection; one that fails stays selected. The grid itself is not
     * touched, so this may run off the main thread; the caller shows the list again afterwards.
     */
    public void deleteSelectedFiles() {
        for (VideoUri file : mSelectFiles) {
            if (VideosHelper.deleteVideo(file)) {
                mSelectFiles.remove(file);
            }
        }
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_video, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.video_item_image);
            holder.duration = convertView.findViewById(R.id.video_item_duration);
            holder.select = convertView.findViewById(R.id.video_item_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final VideoUri file = mFiles.get(position);
        Glide.with(mContext).load(file.video_uri).error(R.mipmap.ic_video_placeholder).into(holder.image);
        holder.duration.setText(VideosHelper.getVideoDetails(file).video_duration);
        holder.select.setImageResource(mSelectFiles.contains(file) ?
                R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelectFiles.remove(file)) {
                    mSelectFiles.add(file);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView duration;
        ImageView select;
    }
}
