/*
 * One palette entry stored as three short values r, g and b.
 */
package com.zenlevex.uaf.client.data.protocol;

public class RGBPalletteEntry {
    public short r;
    public short g;
    public short b;
}
