/*
 * Turns an Android bond state into a label: BOND_BONDED and BOND_BONDING get their own names, and
 * every other value, including BOND_NONE or an unknown int, falls back to "NOT BONDED".
 */
package com.zenlevex.ble.util;

import android.bluetooth.BluetoothDevice;

public class BondStateUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bondStateName(int bondState) {
		String name;
		switch (bondState) {
			case BluetoothDevice.BOND_BONDED:
				name = "BONDED";
				break;
			case BluetoothDevice.BOND_BONDING:
				name = "BONDING";
				break;
			default:
				name = "NOT BONDED";
				break;
		}
		return name;
	}
}
