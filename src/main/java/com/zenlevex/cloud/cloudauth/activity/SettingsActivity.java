/*
 * Shows four toggles held in settingStates: 0 is PIN protection, 1 face protection, 2 location
 * upload and 3 shake to confirm. The same array is given to SettingsAdapter, so changing it and
 * calling notifyDataSetChanged redraws the list. Setting up a PIN or face protection goes through
 * PinActivity and FaceActivity with request codes 0 and 1, finished in onActivityResult. When
 * either of these is on, a click asks for the current PIN in a PinDialogFragment. Location and
 * shake flip at once, updating both the CloudAuthApplication field and the saved preference.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.adapter.SettingsAdapter;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.cloud.cloudauth.fragment.PinDialogFragment;
import com.zenlevex.mobile.otp.activity.R;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener, SettingsAdapter.OnSettingClickListener, PinDialogFragment.PinDialogListener {
    private SettingsAdapter adapter;
    /**
     * Indexed 0 for PIN, 1 for face, 2 for location and 3 for shake. The adapter shares this
     * array.
     */
    private boolean[] settingStates;

    ListView settingsList;
    private String pin;

    /**
     * Face protection counts as on only when a face id is stored and a PIN is also set. Shake
     * defaults to on when no preference exists.
     */
    private void loadSettings() {
        pin = PinStore.getPin(this);
        settingStates[0] = !TextUtils.isEmpty(pin);
        settingStates[1] = AppUtils.getStringPref("faceid", null) != null;
        settingStates[1] = settingStates[0] && settingStates[1];
        settingStates[2] = CloudAuthApplication.locationEnabled;
        settingStates[3] = AppUtils.getBooleanPref("allowShark", true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the current PIN and the request code to the dialog, so its callbacks can tell which
     * toggle started it.
     */
    public void showPinDialog(String title, String tips, int requestCode) {
        PinDialogFragment pinDialogFragment = new PinDialogFragment();
        pinDialogFragment.setup(title, tips, pin, requestCode, this);
        pinDialogFragment.show(getFragmentManager(), "");
        pinDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public void onSettingClicked(int position) {
        // With a PIN set, the current PIN is asked for, with a warning when face protection will
        // also be turned off. With no PIN, it behaves like tapping the row.
        if (position == 0) {
            if (settingStates[0]) {
                String tips = null;
                if (settingStates[1]) {
                    tips = getString(R.string.pin_faceprotectwillbedisabled);
                }
                showPinDialog(getString(R.string.pin_pleaseinputyourpin), tips, 0);
            } else {
                // A null view is acceptable here, because onItemClick reads the view only for
                // positions 2 and 3.
                onItemClick(null, null, position, position);
            }
        } else if (position == 1) {
            if (settingStates[1]) {
                showPinDialog(getString(R.string.pin_pleaseinputyourpin), null, 1);
            } else {
                onItemClick(null, null, 1, 1);
            }
        } else {
            // Location and shake flip without asking for a PIN.
            settingStates[position] = !settingStates[position];
            if (position == 2) {
                CloudAuthApplication.locationEnabled = settingStates[2];
                AppUtils.savePref("location", settingStates[position]);
            } else if (position == 3) {
                CloudAuthApplication.shakeAllowed = settingStates[3];
                AppUtils.savePref("allowShark", settingStates[position]);
            }
        }
    }

    @Override
    public void onSettingDisabled(int position) {
        // Turning off the PIN clears the stored PIN and also turns off face protection. Any other
        // position clears only the stored face id.
        settingStates[position] = false;
        if (position == 0) {
            PinStore.clearPin(this);
            if (settingStates[1]) {
                settingStates[1] = false;
                AppUtils.savePref("faceid", null);
            }
        } else {
            AppUtils.savePref("faceid", null);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel, the list is only redrawn, so switches return to the stored states.
        if (resultCode == RESULT_CANCELED || data == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Request code 0 is the PIN screen. It stores the new PIN and, when asked to, continues
        // straight to face setup with request code 1.
        if (requestCode == 0) {
            pin = data.getStringExtra("newPin");
            if (!settingStates[0]) {
                settingStates[0] = true;
                adapter.notifyDataSetChanged();
            }
            if (data.getBooleanExtra("startface", false)) {
                startActivityForResult(new Intent(this, FaceActivity.class), 1);
            }
            return;
        }
        // Request code 1 is the face screen. A success turns face protection on, with a toast the
        // first time.
        if (requestCode == 1 && !settingStates[1]) {
            settingStates[1] = true;
            showToast(R.string.settings_faceprotectionenabled);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancel(int requestCode) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar(R.string.title_settings, 0);
        setOverrideAnim(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
        settingsList = findViewById(R.id.settings_list);
        // Four slots, one per settings row.
        settingStates = new boolean[4];
        adapter = new SettingsAdapter(this, settingStates, this);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(this);
        loadSettings();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the PIN screen. The old PIN is passed when one exists, so the screen can check it
        // before a change.
        if (position == 0) {//pin码保护
            Intent intent = new Intent(this, PinActivity.class);
            if (settingStates[0]) {
                intent.putExtra("oldPin", pin);
            }
            startActivityForResult(intent, 0);
        } else if (position == 1) {
            // Face setup needs the network. Without a PIN, the PIN screen opens first with
            // "startface", so face setup follows in onActivityResult.
            if (settingStates[1]) {
                showPinDialog(getString(R.string.pin_pleaseinputyourpin), null, 1);
            } else if (!AppUtils.isNetworkAvailable()) {
                showToast(R.string.error_network_unavailable);
                adapter.notifyDataSetChanged();
            } else if (settingStates[0]) {
                startActivityForResult(new Intent(this, FaceActivity.class), 1);
            } else {
                Intent intent = new Intent(this, PinActivity.class);
                intent.putExtra("startface", true);
                startActivityForResult(intent, 0);
                showToast(R.string.pin_pleasesetpinfirst);
            }
        } else {
            // For positions 2 and 3, the row's checkbox is updated directly through its view
            // holder.
            SettingsAdapter.SettingsViewHolder holder = (SettingsAdapter.SettingsViewHolder) view.getTag();
            settingStates[position] = !settingStates[position];
            holder.checkBox.setChecked(settingStates[position]);
            if (position == 2) {
                CloudAuthApplication.locationEnabled = settingStates[2];
                AppUtils.savePref("location", settingStates[position]);
            } else if (position == 3) {
                CloudAuthApplication.shakeAllowed = settingStates[3];
                AppUtils.savePref("allowShark", settingStates[position]);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every result-returning launch, including those made in this class, slides in from the
        // bottom.
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.activity_slide_none);
    }
}
