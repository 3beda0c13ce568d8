package com.zenlevex.transport.bluetooth;

public interface ScanCallbacks {
    /**
     * BleScanner calls these when a scan begins and when it is stopped.
     */
    interface ScanListener {

        void onScanStarted();

        void onScanStopped();

    }
}
