/*
 * List adapter for the settings screen. Row titles come from the settings string array, icons from
 * a fixed list of four drawables, and check states from the array the caller passes in. Each row's
 * checkbox carries its position as a tag, and a click forwards that position to the
 * OnSettingClickListener.
 */
package com.zenlevex.cloud.cloudauth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevex.mobile.otp.activity.R;

public class SettingsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private String[] titles;
    private int[] icons;
    private boolean[] checked;
    private OnSettingClickListener listener;

    public SettingsAdapter(Context context, boolean[] checked, OnSettingClickListener listener) {
        this.context = context;
        this.listener = listener;
        // getCount follows this array, so icons and checked must each hold at least as many
        // entries, or getView throws ArrayIndexOutOfBoundsException.
        this.titles = context.getResources().getStringArray(R.array.settings);
        this.icons = new int[] {
                R.drawable.icon_settings_pin,
                R.drawable.icon_settings_face,
                R.drawable.icon_settings_location,
                R.drawable.icon_settings_shark
        };
        // The caller's array reference is kept, so changes the caller makes to it show up on the
        // next getView.
        this.checked = checked;
    }

    public static class SettingsViewHolder {
        ImageView icon;
        TextView title;
        public CheckBox checkBox;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SettingsViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_settings_layout, viewGroup, false);

            holder = new SettingsViewHolder();
            holder.icon = view.findViewById(R.id.settings_icon);
            holder.title = view.findViewById(R.id.settings_title);
            holder.checkBox = view.findViewById(R.id.settings_status);

            view.setTag(holder);
        } else {
            holder = (SettingsViewHolder) view.getTag();
        }

        // Re-tagged on every bind because recycled rows move between positions.
        holder.checkBox.setTag(i);
        holder.icon.setImageResource(icons[i]);
        holder.title.setText(titles[i]);
        holder.checkBox.setChecked(checked[i]);
        holder.checkBox.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Reads the position back from the tag set in getView; only the index is passed on, not
        // the checkbox's new state.
        int i = Integer.valueOf(view.getTag().toString());
        this.listener.onSettingClicked(i);
    }

    public interface OnSettingClickListener {
        void onSettingClicked(int itemId);
    }
}
