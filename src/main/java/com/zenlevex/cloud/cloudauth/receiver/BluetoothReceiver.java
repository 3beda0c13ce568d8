/*
 * Turns Bluetooth system broadcasts, plus one custom GATT-connected action, into messages on the
 * Handler given at construction. Adapter on and off become empty messages 1 and 2. A link dropping
 * to disconnected sends message 0 carrying a localized text. The custom GATT-connected action
 * sends 6. Bond-state changes are only logged. Which actions arrive depends on the IntentFilter
 * used when the receiver is registered.
 */
package com.zenlevex.cloud.cloudauth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zenlevex.mobile.otp.activity.R;

public class BluetoothReceiver extends BroadcastReceiver{
	private String logTag = "BluetoothBroadcast";

	private Handler handler;

	/**
	 * Leaves handler null, so only the bond-state branch, which just logs, can run without the
	 * Handler constructor.
	 */
	public BluetoothReceiver() {
	}

	public BluetoothReceiver(Handler handler) {
		this.handler=handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.e(logTag, "received broadcast:" + action);
		if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
			// Missing state extras read as -1, which matches none of the states tested.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
			int previousStates = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.e(logTag, "state=" + state + ",previousStates=" + previousStates + ",device=" + device);
			if (state==BluetoothAdapter.STATE_DISCONNECTED) {
				// Message what 0 carries the localized disconnect text as obj, so the handler can
				// show it without looking it up.
				handler.obtainMessage(0,context.getString(R.string.u2f_ble_disconnect)).sendToTarget();
			}
		}
		else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			int previousStates = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			Log.e(logTag, "state = " + state + ", previousStates = " + previousStates);
			// Transitional states such as turning on or off send nothing.
			if (BluetoothAdapter.STATE_ON == state){
				handler.sendEmptyMessage(1);
			}
			else if (BluetoothAdapter.STATE_OFF == state) {
				handler.sendEmptyMessage(2);
			}
		}
		else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.e(logTag, "state=" + state + ",previousState=" + previousState+",device="+device+",mac="+device.getAddress());
		}
		else if (action.equals("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTED")) {
			handler.sendEmptyMessage(6);
		}
	}

}
