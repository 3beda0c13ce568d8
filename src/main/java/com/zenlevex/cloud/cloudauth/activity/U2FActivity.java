/*
 * Runs a Bluetooth LE U2F key through either registration or sign-in, chosen by the isRegister
 * extra. After the first window focus it checks hardware support, gets location permission and
 * scans through a CloudAuthController whose events all come back to MessageHandler. A device click
 * starts a chain that the handler drives one message at a time: connect, bond if needed, read the
 * control point length, then register or sign, and send the result on. The busy and selectedIndex
 * fields are shared by the click handler and each step of that chain. The launch intent both
 * stores request data and is returned to the caller as the result.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevex.ble.BleDevice;
import com.zenlevex.cloud.cloudauth.adapter.U2fAdapter;
import com.zenlevex.cloud.cloudauth.core.CloudAuthController;
import com.zenlevex.cloud.cloudauth.core.ServerRequests;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.receiver.BluetoothReceiver;
import com.zenlevex.mobile.otp.activity.R;

import java.util.ArrayList;
import java.util.List;

public class U2FActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private List<BleDevice> devices;
    private U2fAdapter deviceAdapter;
    private Intent intent;
    private CloudAuthController bleManager;
    private MessageHandler handler;
    /**
     * Set once in onCreate. False means sign-in, which reads deviceId, reqid, appId, challenge,
     * version, keyhandle, token, time and server from the launch intent.
     */
    private boolean isRegister = false;
    /**
     * Set when a device is clicked and cleared on the error and failure paths. While it is true,
     * further clicks only show a wait toast and the refresh action does nothing.
     */
    private boolean busy = false;
    private boolean bleSupported = false;
    private boolean nfcSupported = false;
    /**
     * onWindowFocusChanged fires on every focus change, so this flag limits the support check to
     * the first time the window gains focus.
     */
    private boolean deviceChecked = false;
    /**
     * Position in devices of the device in use, or -1 when none is in use. Cases 5, 6 and 10 and
     * handleAuthResponse index devices with it, so the list must not shrink while busy is true.
     */
    private int selectedIndex = -1;
    /**
     * Only ever written, in the denial branch of onRequestPermissionsResult.
     */
    private int permissionState = -1;

    Button bleButton;
    Button nfcButton;
    ListView deviceList;
    TextView tipsView;
    TextView bleTipsView;
    ProgressBar progressBar;
    BluetoothReceiver bluetoothReceiver;
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !deviceChecked) {
            deviceChecked = true;
            checkDeviceSupport();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u2fregister);

        bleButton = this.findViewById(R.id.u2f_btn_ble);
        bleTipsView = this.findViewById(R.id.u2f_tips_ble);

        nfcButton = this.findViewById(R.id.u2f_btn_nfc);
        deviceList = this.findViewById(R.id.deviceList);
        tipsView = this.findViewById(R.id.u2f_tipsView);
        progressBar = this.findViewById(R.id.u2f_progress);

        devices = new ArrayList<>();
        deviceAdapter = new U2fAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setEmptyView(this.findViewById(R.id.u2f_emptyView));
        deviceList.setOnItemClickListener(this);

        // Kept as a field because extras are read from it and written onto it during the flow, and
        // handleAuthResponse passes this same object to setResult.
        intent = getIntent();
        isRegister = intent.getBooleanExtra("isRegister", false);
        handler = new MessageHandler();

        if (isRegister) {
            setupActionBar(R.string.title_u2f_register, R.string.app_button_refresh);
        } else {
            setupActionBar(R.string.title_u2f_auth, R.string.app_button_refresh);
        }
        // Stays hidden until a scan ends with at least one device, when case 31 shows it as a
        // refresh button.
        actionButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check makes registration happen once per activity instance. The receiver is
        // registered both locally and system-wide, so system Bluetooth broadcasts and the
        // app-local GATT-connected action reach the same receiver.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothReceiver(handler);
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTED");
            localBroadcastManager.registerReceiver(bluetoothReceiver, intentFilter);
            registerReceiver(bluetoothReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations are undone together because onResume makes them together.
        if (localBroadcastManager != null && bluetoothReceiver != null) {
            localBroadcastManager.unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(bluetoothReceiver);
        }
        if (bleManager != null) {
            bleManager.release();
        }
    }

    @Override
    public void onAction(View view) {
        // Refresh is ignored while busy, because clearing devices during a connection would leave
        // selectedIndex pointing past the list.
        if (!busy) {
            devices.clear();
            deviceAdapter.notifyDataSetChanged();
            startScan();
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    public void onBtnClick(View button) {
        if (button.getId() == R.id.u2f_btn_ble) {
            // Red tip text is the marker onRequestPermissionsResult leaves after a denial. In that
            // state the button asks for permission again instead of asking to enable Bluetooth.
            if (bleTipsView.getCurrentTextColor() == Color.RED) {
                requestLocationPermission();
            } else {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        }
    }

    public void scanningDevice(View view) {
        checkDeviceSupport();
    }

    private void checkDeviceSupport() {
        PackageManager pm = getPackageManager();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // check bluetooth status
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter != null) {
            // The controller is created only when BLE hardware and an adapter exist, and it
            // receives this activity's handler for all of its events.
            bleSupported = true;
            bleManager = new CloudAuthController(this, handler);
            if (adapter.isEnabled()) {
                startScan();
            } else {
                // Scanning is not started here. When Bluetooth is reported on, message 1 starts it
                // from the handler.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                this.findViewById(R.id.bleLayoutView).setVisibility(View.VISIBLE);
            }
        }
        // check nfc status
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC support only sets nfcSupported, which matters only for the unsupported-device check
        // below.
        if (pm.hasSystemFeature(PackageManager.FEATURE_NFC) && nfcAdapter != null) {
            nfcSupported = true;
            if (nfcAdapter.isEnabled()) {
            }
        }
        // The device list is hidden and the unsupported tip shown only when neither transport is
        // available.
        if (!(bleSupported || nfcSupported)) {
            showToast(R.string.u2f_device_unsupport);
            deviceList.setVisibility(View.GONE);
            tipsView.setText(R.string.u2f_device_tips);
        }
    }

    private void startScan() {
        // requestLocationPermission returns true when it has just sent a request. Scanning then
        // waits for onRequestPermissionsResult, which calls startScan again.
        if (!requestLocationPermission()) {
            bleManager.startScan();
        }
    }

    @TargetApi(23)
    private boolean requestLocationPermission() {
        boolean request = false;
        // Before API 23 permissions are granted at install time, so this returns false and the
        // caller scans at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                request = true;
                // The rationale check is false on the first request and after the user chose not
                // to be asked again, so in those cases a toast explains why location is needed.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showToast(R.string.u2f_permission_ble);
                }
                // Both coarse and fine location are requested under request code 1. The result
                // handler does not check the request code.
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 1);
            }
        }
        return request;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, coarse location, decides the outcome. An empty grantResults
        // array, for example from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // startScan checks the permission again, finds it granted and starts the scan.
            startScan();
            bleTipsView.setTextColor(Color.BLACK);
            findViewById(R.id.bleLayoutView).setVisibility(View.GONE);
        } else {
            permissionState = 2;
            bleTipsView.setText(R.string.u2f_tips_permission_ble);
            bleTipsView.setTextColor(Color.RED);
            findViewById(R.id.bleLayoutView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives controller and receiver events on the main thread. msg.what codes: 0 error, 1/2
     * Bluetooth on/off, 3/31 scan start/end, 4 device found, 5 selected, 6 connected, 8 bond
     * result, 9 control point length result, 10 U2F response.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // error or disconnect reported by the controller
                    if (msg.obj != null) {
                        // Any non-null error text is logged. Only one specific text from the
                        // controller gets the disconnect toast, and a null object gets the generic
                        // error toast.
                        Log.i("U2FActvity", "handleMessage: " + msg.obj.toString());
                        if (msg.obj.equals("已断开连接")) {
                            showToast(R.string.u2f_ble_disconnect);
                        }
                    } else {
                        showToast(R.string.u2f_error);
                    }
                    // Every error clears the highlighted row and busy, so the user can pick a
                    // device again.
                    selectedIndex = -1;
                    deviceAdapter.setSelectedIndex(selectedIndex);
                    deviceAdapter.notifyDataSetChanged();
                    busy = false;
                    break;
                }
                case 2:
                    // bluetooth switched off
                    findViewById(R.id.bleLayoutView).setVisibility(View.VISIBLE);
                    // The scan stops when Bluetooth goes off, and the enable prompt layout is
                    // shown so the user can turn it back on.
                    bleManager.stopScan();
                    break;
                case 1:
                    // bluetooth switched on
                    findViewById(R.id.bleLayoutView).setVisibility(View.GONE);
                    bleManager.startScan();
                    break;
                case 4: {
                    // a device was found
                    BleDevice newDevice = (BleDevice) msg.obj;
                    // Whether a device is a duplicate depends on BleDevice equality, so repeated
                    // advertisements from one key add no new rows.
                    if (!devices.contains(newDevice)) {
                        devices.add(newDevice);
                        deviceAdapter.notifyDataSetChanged();
                        // In sign-in mode the key whose address matches the deviceId extra is
                        // selected automatically, by passing its new index to onItemClick. For
                        // example, if it is the third device found, index is 2.
                        if (!isRegister && intent.getStringExtra("deviceId").equals(newDevice.getAddress())) {
                            int index = devices.size() - 1;
                            onItemClick(null, null, index, index);
                        }
                    }
                    break;
                }
                case 5:
                    // Case 5 is posted only by onItemClick, after busy and selectedIndex are set.
                    deviceAdapter.setSelectedIndex(selectedIndex);
                    deviceAdapter.notifyDataSetChanged();
                    // Connect to the selected device.
                    bleManager.connectDevice(devices.get(selectedIndex).getAddress());
                    break;
                case 6:
                    deviceAdapter.setSelectedIndex(selectedIndex);
                    deviceAdapter.notifyDataSetChanged();
                    // An already bonded device skips pairing and reads the control point length at once.
                    // Otherwise the controller pairs first, and the result arrives as case 8.
                    if (devices.get(selectedIndex).isBonded()) {
                        // For a bonded device, the result of this read arrives as case 9.
                        bleManager.readControlPointLength();
                    } else {
                        deviceAdapter.setSelectedIndex(selectedIndex);
                        bleManager.bondDevice(devices.get(selectedIndex));
                    }
                    break;
                case 8:
                    // A null object means bonding succeeded, so the flow continues exactly as it
                    // does for an already bonded device.
                    if (msg.obj == null) {
                        deviceAdapter.setSelectedIndex(selectedIndex);
                        bleManager.readControlPointLength();
                    } else {
                        // A bond failure clears the selection and busy so another device can be
                        // tried.
                        deviceAdapter.setSelectedIndex(-1);
                        showToast(R.string.u2f_error_bond);
                        busy = false;
                    }
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case 9:
                    // A null object means the length read succeeded. Registration first fetches
                    // challenge data from the server, while sign-in takes everything from the
                    // launch extras.
                    if (msg.obj == null) {
                        if (isRegister) {
                            showWaitDialog();
                            fetchRegisterInfo();
                        } else {
                            String reqId = intent.getStringExtra("reqid");
                            String appId = intent.getStringExtra("appId");
                            String challenge = intent.getStringExtra("challenge");
                            String version = intent.getStringExtra("version");
                            String keyhandle = intent.getStringExtra("keyhandle");
                            // The argument order puts version before challenge, which differs from
                            // the order the extras are read.
                            bleManager.startSign(reqId, appId, version, challenge, keyhandle);
                        }
                    } else {
                        deviceAdapter.setSelectedIndex(-1);
                        showToast(R.string.u2f_error);
                        busy = false;
                    }
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case 10:
                    // U2F response from the device
                    if (msg.arg1 == 0) {
                        // arg1 of 0 marks success, and obj then holds the response as JSON text.
                        deviceAdapter.setSelectedIndex(selectedIndex);
                        deviceAdapter.notifyDataSetChanged();
                        handleAuthResponse(msg.obj.toString());
                    } else {
                        // On failure busy is cleared but the row keeps its highlight.
                        busy = false;
                        showToast(R.string.u2f_error);
                    }
                    break;
                case 31:
                    // scan finished
                    if (devices.size() == 0) {
                        // If the scan found nothing, the progress bar is hidden and a no-devices
                        // tip is shown. Otherwise the refresh button lets the user clear the list
                        // and scan again.
                        tipsView.setText(R.string.u2f_no_devices);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.app_button_refresh);
                    }
                    break;
                case 3:
                    // scan started
                    tipsView.setText(R.string.u2f_scanning_devices);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops on every click, even when the click is then refused as busy.
        bleManager.stopScan();
        if (busy) {
            showToast(R.string.u2f_tips_wait);
        } else {
            BleDevice device = devices.get(position);
            // busy is set before message 5 is posted, so a second click arriving before the
            // connection starts gets the wait toast.
            busy = true;
            selectedIndex = position;
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Parses the device response, whose nested responseData holds clientData together with either
     * registrationData or signatureData. In registration mode the results go back to the caller.
     * In sign-in mode the signature goes to the server.
     */
    private void handleAuthResponse(String authData) {
        SafeJson response = SafeJson.parse(authData);
        SafeJson authResponse = response.parseNested("responseData");
        String clientData = authResponse.getString("clientData");
        if (isRegister) {
            String registrationData = authResponse.getString("registrationData");
            String deviceId = devices.get(selectedIndex).getAddress();
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("clientData", clientData);
            intent.putExtra("registrationData", registrationData);
            // registerSuccess is set before finish, so the token cleanup in finish is skipped.
            intent.putExtra("registerSuccess", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showWaitDialog();
            String signatureData = authResponse.getString("signatureData");
            SafeJson jsonObject = new SafeJson();
            // reqtype 37 with result 1 reports an approved sign-in. U2FAuthActivity sends the same
            // type with result 0 for a refusal.
            jsonObject.putValue("reqtype", "37")
                    .putValue("result", "1")
                    .putValue("reqid", intent.getStringExtra("reqid"))
                    .putValue("token", intent.getStringExtra("token"))
                    .putValue("time", intent.getStringExtra("time"))
                    .putValue("clientdata", clientData)
                    .putValue("rawdata", signatureData);
            new NetAsyncTask(intent.getStringExtra("server")) {
                @Override
                public SafeJson nextRequest(SafeJson content) {
                    return null;
                }

                @Override
                public void onResult(SafeJson result) {
                    hideWaitDialog();
                    finish();
                    overridePendingTransition(R.anim.activity_slide_none, R.anim.activity_slide_out_bottom);
                }
            }.execute(jsonObject);
        }
    }

    /**
     * Asks the server for registration data with reqtype 34. A missing result counts as -1, so
     * only an explicit 0 proceeds.
     */
    private void fetchRegisterInfo() {
        final String server = intent.getStringExtra("server");
        String reqId = intent.getStringExtra("reqid");
        SafeJson jsonObject = new SafeJson();
        jsonObject.putValue("reqtype", "34")
                .putValue("reqid", reqId);
        new NetAsyncTask(server) {
            @Override
            public SafeJson nextRequest(SafeJson content) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                if (result.optInt("result", -1) == 0) {
                    // The whole response, with server added, is kept as registerJson so that
                    // finish can find the token to delete if registration does not complete.
                    result.putValue("server", server);
                    intent.putExtra("registerJson", result.toString());
                    intent.putExtra("needDeleteTokenIfFailed", true);
                    String newReqId = result.getString("reqid");
                    String appUrl = result.getString("appurl");
                    String challenge = result.getString("challenge");
                    String version = result.getString("version");
                    // The key registers under the reqid returned by the server, not the one from
                    // the launch extras.
                    bleManager.startRegister(newReqId, appUrl, version, challenge);
                } else {
                    // On failure needDeleteTokenIfFailed has not been set yet, so finish deletes
                    // nothing.
                    showToast(R.string.error_reqid_noexist);
                    finish();
                }
            }
        }.execute(jsonObject);
    }

    @Override
    public void finish() {
        // In registration mode, if the server data was fetched but no success was recorded, the
        // server token is deleted before closing. Every exit through finish passes through this
        // check.
        if (isRegister && intent.getBooleanExtra("needDeleteTokenIfFailed", false) &&
                !intent.getBooleanExtra("registerSuccess", false)) {
            SafeJson register = SafeJson.parse(intent.getStringExtra("registerJson"));
            String token = register.getString("token");
            ServerRequests.deleteToken(intent.getStringExtra("server"), token);
        }
        super.finish();
    }
}
