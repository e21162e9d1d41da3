package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiao.hardware.a30.bean.VideoUri;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 7): compiles only.
public class VideoAdapter extends BaseAdapter {
    private List<VideoUri> mFiles = new ArrayList<>();

    public VideoAdapter(Context context) {
    }

    public void setVideoFiles(List<VideoUri> files) {
        mFiles = files;
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        return false;
    }

    public void selectAll() {
    }

    public void deselectAll() {
    }

    public List<VideoUri> getSelectVideoFiles() {
        return new ArrayList<>();
    }

    public void deleteSelectedFiles() {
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
        return new View(parent.getContext());
    }
}
