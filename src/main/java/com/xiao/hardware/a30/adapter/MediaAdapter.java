package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.helper.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of media files in the app's own folders. Each item shows its thumbnail, a play mark for a
 * video and a selection mark; a tap on the selection mark selects or deselects that file, a tap
 * elsewhere goes to the grid's own item click listener. Every change of the selection is reported
 * to the OnSelectListener with the number of files now selected.
 */
public class MediaAdapter extends BaseAdapter {
    private final Context mContext;
    private final OnSelectListener mListener;
    private List<File> mFiles = new ArrayList<>();
    private final List<File> mSelectFiles = new ArrayList<>();

    public interface OnSelectListener {
        void onSelectSize(int size);
    }

    public MediaAdapter(Context context, OnSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Shows a new list of files. Selected files that are still in it stay selected.
     */
    public void setMediaFiles(List<File> files) {
        mFiles = files;
        mSelectFiles.retainAll(files);
        onSelectChanged();
    }

    public void selectAll() {
        mSelectFiles.clear();
        mSelectFiles.addAll(mFiles);
        onSelectChanged();
    }

    public void deselectAll() {
        mSelectFiles.clear();
        onSelectChanged();
    }

    /**
     * A copy of the selection, in the order the files were selected.
     */
    public List<File> getSelectFiles() {
        return new ArrayList<>(mSelectFiles);
    }

    /**
     * Deletes the selected files from storage. A file that is deleted leaves the selection; one
     * that fails stays selected. The caller shows the list again afterwards.
     */
    public void deleteSelectFiles() {
        for (File file : getSelectFiles()) {
            if (file.delete()) {
                mSelectFiles.remove(file);
            }
        }
        onSelectChanged();
    }

    private void onSelectChanged() {
        notifyDataSetChanged();
        mListener.onSelectSize(mSelectFiles.size());
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public File getItem(int position) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_media, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.media_item_image);
            holder.play = convertView.findViewById(R.id.media_item_play);
            holder.select = convertView.findViewById(R.id.media_item_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final File file = mFiles.get(position);
        Glide.with(mContext).load(file).error(R.mipmap.ic_media_loading_default).into(holder.image);
        holder.play.setVisibility(FileHelper.hasVideoFile(file) ? View.VISIBLE : View.GONE);
        holder.select.setImageResource(mSelectFiles.contains(file) ?
                R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelectFiles.remove(file)) {
                    mSelectFiles.add(file);
                }
                onSelectChanged();
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        ImageView play;
        ImageView select;
    }
}
