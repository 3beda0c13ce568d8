/*
 * Plain holder for the Android context and debug flag that BleManager reads; a null context makes
 * getInstance refuse to create the manager.
 */
package com.zenlevex.ble;

import android.content.Context;

/**
 * SDK参数设置
 */
public class BleConfig
{
    private Context context = null;
    private boolean debug = false;
    private int retryCount = 15;

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public boolean isDebug()
    {
        return debug;
    }

}
