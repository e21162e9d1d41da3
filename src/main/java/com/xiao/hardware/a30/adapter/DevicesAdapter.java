package com.xiao.hardware.a30.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.bean.RemoteDevice;

import java.util.List;

/**
 * The cameras of the device list, one row each with name and host; the connected camera's row is
 * marked. Rows are a quarter of the list height, so four fill the list.
 */
public class DevicesAdapter extends BaseAdapter {
    private static final int ROWS_PER_LIST = 4;
    private final Context mContext;
    private final int mRowHeight;
    private List<RemoteDevice> mDevices;
    private String mConnectionHost;

    /**
     * listHeight is the list's height in pixels; 0 or less keeps the row layout's own height.
     */
    public DevicesAdapter(Context context, List<RemoteDevice> devices, int listHeight) {
        mContext = context;
        mDevices = devices;
        mRowHeight = listHeight / ROWS_PER_LIST;
    }

    public void setDevices(List<RemoteDevice> devices) {
        mDevices = devices;
        notifyDataSetChanged();
    }

    /**
     * Marks the row whose host is the device's; null marks none.
     */
    public void setConnectionDevice(RemoteDevice device) {
        mConnectionHost = device == null ? null : device.host;
        notifyDataSetChanged();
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
            if (mRowHeight > 0) {
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRowHeight));
            }
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.device_item_name);
            holder.host = convertView.findViewById(R.id.device_item_host);
            holder.state = convertView.findViewById(R.id.device_item_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RemoteDevice device = mDevices.get(position);
        holder.name.setText(device.name);
        holder.host.setText(device.host);
        holder.state.setImageResource(device.host != null && device.host.equals(mConnectionHost)
                ? R.mipmap.ic_popup_setting_select_focus : R.mipmap.ic_popup_setting_select_normal);
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView host;
        ImageView state;
    }
}
