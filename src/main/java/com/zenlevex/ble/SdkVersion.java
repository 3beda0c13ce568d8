package com.zenlevex.ble;

import android.os.Build;

public interface SdkVersion
{
    /**
     * These flags are read once when the interface loads.
     */
    boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    boolean isJellyBeanMr2ToKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    boolean isJellyBeanMr2 = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * BluetoothDevice.createBond is public from KitKat; before that it is reached by reflection.
     */
    boolean bondByReflection = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    /**
     * Exact release string matches, e.g. "5.0.1", for patches that apply to one point version
     * only.
     */
    boolean isAndroid501 = Build.VERSION.RELEASE.equals("5.0.1");
    boolean isAndroid502 = Build.VERSION.RELEASE.equals("5.0.2");
    boolean isAndroid601 = Build.VERSION.RELEASE.equals("6.0.1");

    interface DataCallback
    {
        void onResult(int result, byte[] data);
        void onData(byte[] data);
    }

}
