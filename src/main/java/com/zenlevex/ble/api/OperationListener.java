package com.zenlevex.ble.api;

import com.zenlevex.ble.BleDevice;

/**
 * Receives business events with the device they concern.
 */
public interface OperationListener {

	/**
	 * 业务事件监听
	 *
	 * @param eventCode
	 * @param device
	 */
	void onOperation(int eventCode, BleDevice device);
}
