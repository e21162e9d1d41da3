package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 7): compiles only.
public class MediaAdapter extends BaseAdapter {
    private List<File> mFiles = new ArrayList<>();

    public interface OnSelectListener {
        void onSelectSize(int size);
    }

    public MediaAdapter(Context context, OnSelectListener listener) {
    }

    public void setMediaFiles(List<File> files) {
        mFiles = files;
        notifyDataSetChanged();
    }

    public void selectAll() {
    }

    public void deselectAll() {
    }

    public List<File> getSelectFiles() {
        return new ArrayList<>();
    }

    public void deleteSelectFiles() {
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
        return new View(parent.getContext());
    }
}
