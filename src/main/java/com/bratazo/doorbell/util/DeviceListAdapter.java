/*
 * Keeps scanned BLE devices in the order first added and shows each as a list row with its name
 * and address. addDevice adds only a device not already contained and reports whether it did,
 * which the scan callback uses to post each device once. Rows are recycled through a ViewHolder
 * stored in the view's tag.
 */
package com.bratazo.doorbell.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratazo.doorbell.R;

import java.util.ArrayList;
import java.util.HashMap;

// Adapter for holding devices found through scanning.
public class DeviceListAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	
    private ArrayList<BluetoothDevice> mLeDevices;
    private LayoutInflater mInflator;

    public DeviceListAdapter(Context context) {
        super();
        mLeDevices = new ArrayList<BluetoothDevice>();
        mInflator =LayoutInflater.from(context);
    }

    public boolean addDevice(BluetoothDevice device) {
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            return true;
        }
        return false;
    }

    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view already carries its ViewHolder, so the findViewById lookups run only
        // when a row is first inflated.
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            view = mInflator.inflate(R.layout.device_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BluetoothDevice d = mLeDevices.get(i);
        String deviceName = d.getName();
        // A null or empty name shows as blank text, while the address is set on every call.
        if (deviceName != null && deviceName.length() > 0)
            viewHolder.deviceName.setText(deviceName);
        else
            viewHolder.deviceName.setText("");
        viewHolder.deviceAddress.setText(d.getAddress());

        return view;
    }

    /**
     * Caches the two TextViews of one row.
     */
    private class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

}
