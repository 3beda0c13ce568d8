/*
 * Shows scanned BLE devices, each with a name, a bond-state line and a connect button.
 * selectedIndex switches the list into a busy state: the selected row swaps its button for a
 * progress bar, and every button stops being clickable until the index goes back to -1. A connect
 * click finds its row's holder, performs a click on the row, then reports the row's position to
 * U2FActivity.
 */
package com.zenlevex.cloud.cloudauth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevex.ble.BleDevice;
import com.zenlevex.cloud.cloudauth.activity.U2FActivity;
import com.zenlevex.mobile.otp.activity.R;

import java.util.List;

public class U2fAdapter extends BaseAdapter implements View.OnClickListener {

    public static class U2fViewHolder {
        public TextView nameView;
        public TextView statusView;
        public Button connectButton;
        public ProgressBar progressBar;

        /**
         * Updated on every bind because recycled rows move between positions, so a click reports
         * the row's current position.
         */
        private int position;
    }

    private Context context;
    private List<BleDevice> devices;
    /**
     * -1 means no device is being connected.
     */
    private int selectedIndex = -1;

    public U2fAdapter(Context context, List<BleDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Takes effect when getView next binds each row.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        U2fViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_u2f_device, parent, false);
            holder = new U2fViewHolder();
            holder.position = position;
            holder.nameView = view.findViewById(R.id.listitem_u2f_name);
            holder.statusView = view.findViewById(R.id.listitem_u2f_status);
            holder.connectButton = view.findViewById(R.id.listitem_u2f_connect);
            holder.progressBar = view.findViewById(R.id.listitem_u2f_progress);
            // Attached once per inflated row; the adapter itself handles every connect button.
            holder.connectButton.setOnClickListener(this);
            view.setTag(holder);
        } else {
            holder = (U2fViewHolder) view.getTag();
            holder.position = position;
        }

        BleDevice device = devices.get(position);
        holder.nameView.setText(device.getName());

        holder.statusView.setText(device.getBondStateText());

        // Any index above -1 counts as busy, even one past the end of the list; in that case every
        // row shows its button but none is clickable.
        if (selectedIndex > -1) {
            holder.connectButton.setClickable(false);
            if (selectedIndex == position) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.connectButton.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.connectButton.setVisibility(View.VISIBLE);
            }
        }else{
            holder.progressBar.setVisibility(View.GONE);
            holder.connectButton.setVisibility(View.VISIBLE);
            holder.connectButton.setClickable(true);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The button's direct parent must be the row root that carries the holder tag.
        U2fViewHolder holder = (U2fViewHolder) ((View) view.getParent()).getTag();
        ((View) view.getParent()).performClick();

        // Forwarded only when the context is a U2FActivity, with null passed for the parent and
        // row views.
        if (context instanceof U2FActivity) {
            ((U2FActivity) context).onItemClick(null, null, holder.position, getItemId(holder.position));
        }
    }
}
