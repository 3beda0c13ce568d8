/*
 * Listener told when a BLE scan starts and when it stops.
 */
package com.zenlevex.ble.device.scan;

public interface ScanCallbacks {
    interface ScanListener {

        void onScanStart();

        void onScanStop();

    }
}
