package com.zenlevex.uaf.asm.data.client;

/**
 * Represents color represented in RGB color space.
 */
public class RGBPalletteEntry {
    /**
     * Channel values are short so the range 0 to 255 fits without sign issues.
     */
    public short r;
    public short g;
    public short b;
}
