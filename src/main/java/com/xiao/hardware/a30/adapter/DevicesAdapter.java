package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiao.hardware.a30.bean.RemoteDevice;

import java.util.List;

// SKELETON (issue 5): compiles only.
public class DevicesAdapter extends BaseAdapter {
    private List<RemoteDevice> mDevices;

    public DevicesAdapter(Context context, List<RemoteDevice> devices, int listHeight) {
        mDevices = devices;
    }

    public void setDevices(List<RemoteDevice> devices) {
        mDevices = devices;
        notifyDataSetChanged();
    }

    public void setConnectionDevice(RemoteDevice device) {
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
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
