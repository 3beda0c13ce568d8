/*
 * Plain holder for a PNG display's width, height and format fields, plus an optional array of RGB
 * palette entries.
 */
package com.zenlevex.uaf.asm.data.client;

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
