package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiao.hardware.a30.bean.PictureUri;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 7): compiles only.
public class PictureAdapter extends BaseAdapter {
    private List<PictureUri> mFiles = new ArrayList<>();

    public PictureAdapter(Context context) {
    }

    public void setPictureFiles(List<PictureUri> files) {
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

    public List<PictureUri> getSelectPictureFiles() {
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
