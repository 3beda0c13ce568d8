/*
 * Builds the left-hand slide-out drawer for the main screen and sends taps on its rows to the
 * secondary screens. The static factory constructs the menu, configures and attaches it to the
 * activity, and only then fills the list, because the list view exists only once the menu layout
 * is set. populateMenu adds five rows in a fixed order, and onItemClick maps a tapped row's
 * position back to a screen by that same order, so the two must change together.
 */
package com.zenlevex.cloud.cloudauth.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenlevex.cloud.cloudauth.activity.AboutActivity;
import com.zenlevex.cloud.cloudauth.activity.FeedbackActivity;
import com.zenlevex.cloud.cloudauth.activity.HelperActivity;
import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.SettingsActivity;
import com.zenlevex.cloud.cloudauth.activity.TimeActivity;
import com.zenlevex.mobile.otp.activity.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener of its own list, so the drawer and the routing share one activity
 * reference.
 */
public class MainSlidingMenu extends SlidingMenu
        implements AdapterView.OnItemClickListener {

    /**
     * Typed as MainActivity; the constructor casts the given Activity, so passing any other
     * activity type throws ClassCastException.
     */
    private MainActivity activity;

    private MainSlidingMenu(Activity activity) {
        super(activity);
        this.activity = (MainActivity) activity;
    }


    /**
     * The only way to get a menu, since the constructor is private; the returned menu is already
     * attached and filled.
     */
    public static MainSlidingMenu create(Activity activity) {

        MainSlidingMenu menu = new MainSlidingMenu(activity);

        menu.configure();

        menu.populateMenu();

        return menu;

    }


    private void configure() {

        setMode(SlidingMenu.LEFT);
        setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        setShadowWidthRes(R.dimen.slidemenu_shadow);
        setBehindOffsetRes(R.dimen.slidemenu_width);
        setFadeDegree(0.45f);
        // Once attached and given its menu layout, the menu's views sit in the activity's window,
        // which lets populateMenu find the list through activity.findViewById.
        attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        setMenu(R.layout.layout_slidemenu);
        setBehindScrollScale(0.4f);
        setSecondaryShadowDrawable(R.drawable.drawer_shadow);

    }


    /**
     * Relies on configure having run first; otherwise findViewById finds no list and the listener
     * call on it fails.
     */
    private void populateMenu() {

        ListView listview = activity.findViewById(R.id.menulist);
        listview.setOnItemClickListener(this);

        List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        String[] keys = new String[]{"icon", "text"};
        // Each row map's "icon" value goes to the menu_icon view and its "text" value to
        // menu_text, paired by index in the two arrays.
        SimpleAdapter adapter = new SimpleAdapter(activity, menus,
                R.layout.listitem_menu_layout, keys, new int[]{R.id.menu_icon,
                R.id.menu_text});
        listview.setAdapter(adapter);

        Resources resource = activity.getResources();
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_menu_settings);
        item.put("text", resource.getString(R.string.title_settings));
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_menu_synctime);
        item.put("text", resource.getString(R.string.title_time));
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_menu_helper);
        item.put("text", resource.getString(R.string.title_helper));
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_menu_feedback);
        item.put("text", resource.getString(R.string.title_feedback));
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_menu_info);
        item.put("text", resource.getString(R.string.title_about));
        menus.add(item);

        // The rows were added to the backing list after setAdapter, so the adapter must be told to
        // refresh.
        adapter.notifyDataSetChanged();
    }


    /**
     * Position is the row index in the order populateMenu added the rows; for example, tapping the
     * third row (position 2) opens HelperActivity. After starting the screen, it sets the
     * slide-in-right and slide-out-left transition animations.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent();
        switch (position) {
            case 0:
                intent.setClass(activity, SettingsActivity.class);
                break;
            case 1:
                intent.setClass(activity, TimeActivity.class);
                break;
            case 2:
                intent.setClass(activity, HelperActivity.class);
                break;
            case 3:
                intent.setClass(activity, FeedbackActivity.class);
                break;
            case 4:
                intent.setClass(activity, AboutActivity.class);
                break;
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_slide_in_right,
                R.anim.activity_slide_out_left);
    }


}
