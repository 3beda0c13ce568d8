/*
 * Wraps a BluetoothDevice with its signal strength and transmit power so it can pass between
 * Android components as a Parcelable. The getters read straight through to the wrapped device.
 * Equality and hash follow that device alone.
 */
package com.zenlevex.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlevex.ble.util.BondStateUtil;

import java.util.Objects;

public class BleDevice implements Parcelable
{
    private BluetoothDevice device = null;
    /**
     * Both readings start at -100 when no value is supplied; txPower has no setter here.
     */
    private int rssi = -100;
    private int txPower = -100;

    /**
     * Leaves device null, so getAddress, getName, the bond methods and equals then throw
     * NullPointerException.
     */
    public BleDevice()
    {
    }

    public BleDevice(BluetoothDevice device)
    {
        this.device = device;
    }

    public BleDevice(BluetoothDevice device, int rssi)
    {
        this(device);
        this.rssi = rssi;
    }

    /**
     * Reads rssi, then txPower, then device, the same order in which writeToParcel writes them.
     * Changing one order without the other mixes up the fields.
     */
    public BleDevice(Parcel parcel)
    {
        rssi = parcel.readInt();
        txPower = parcel.readInt();
        device = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public String getAddress()
    {
        return device.getAddress();
    }

    public String getName()
    {
        return device.getName();
    }

    public boolean isBonded()
    {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public String getBondStateText()
    {
        return BondStateUtil.bondStateName(device.getBondState());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Equality depends only on the wrapped device, not on rssi or txPower; hashCode matches it.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj instanceof BleDevice)
        {
            return this.device.equals(((BleDevice) obj).device);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode gives 0 for a null device.
        return Objects.hashCode(device);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        dest.writeParcelable(device, flags);
    }

    public static final Parcelable.Creator<BleDevice> CREATOR = new Creator<BleDevice>()
    {
        @Override
        public BleDevice createFromParcel(Parcel source)
        {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size)
        {
            return new BleDevice[size];
        }
    };
}
