/*
 * Callback interfaces through which BleManager reports each operation's Result2, with
 * RegisterCallback serving both register and sign.
 */
package com.zenlevex.ble2;

import com.zenlevex.ble.api.Result2;

public interface Callbacks {

    public interface ControlPointCallback {
        void onControlPointResult(Result2<?> result);
    }

    public interface BondCallback {
        void onBondResult(Result2<?> result);
    }

    public interface ConnectCallback {
        void onConnectResult(Result2<?> result);
    }

    /**
     * BleManager calls onKeepAlive only from sign, when the device sends interim data.
     */
    public interface RegisterCallback {
        public void onResult(Result2<?> result);
        public void onKeepAlive();
    }

}
