/*
 * PNG display characteristics: size, bit depth, color type, compression, filter, interlace and
 * palette entries.
 */
package com.zenlevex.uaf.client.data.protocol;

public class DisplayPNGCharacteristicsDescriptor {
    public long width;
    public long height;
    public String bitDepth;
    public String colorType;
    public String compression;
    public String filter;
    public String interlace;
    public RGBPalletteEntry[] plte;
}
