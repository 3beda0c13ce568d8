/*
 * Copies the caller's debug flag and application context into its own BleConfig; a null config or
 * context throws NullPointerException here.
 */
package com.zenlevex.ble;

/**
 * 用于Ble设备接入
 *
 */
public abstract class BleManagerBase implements SdkVersion
{
    private static final String TAG = BleManagerBase.class.getSimpleName();
    private BleConfig config = null;

    public BleManagerBase(BleConfig config)
    {
        this.config = new BleConfig();
        this.config.setContext(config.getContext().getApplicationContext());
        this.config.setDebug(config.isDebug());
    }
}
