package com.app.sdk.core.crypto.digest;

import com.app.token.core.crypto.hash.HashFunction;

/**
 * Base of the 32-bit word digests (MD4 family padding): buffers input into big-endian words,
 * hands each to processWord and pads with 0x80, zeros and the bit length at the end.
 * The constructor does not reset: subclasses set up their state and call reset themselves.
 */
public abstract class GeneralDigest implements HashFunction
{
    protected int xOff;
    protected String algorithmName;
    protected int digestLength;
    protected int blockLength;

    private final byte[] xBuf = new byte[4];
    private int xBufOff;
    private long byteCount;

    protected abstract void processWord(byte[] in, int inOff);

    protected abstract void processLength(long bitLength);

    protected abstract void processBlock();

    public abstract void doFinal(byte[] out, int outOff);

    public void update(byte in)
    {
        // Input is buffered into 4-byte words. byteCount counts every byte passed through update,
        // padding included.
        xBuf[xBufOff++] = in;
        if (xBufOff == xBuf.length)
        {
            processWord(xBuf, 0);
            xBufOff = 0;
        }
        byteCount++;
    }

    public void update(byte[] in)
    {
        update(in, 0, in.length);
    }

    public void update(byte[] in, int inOff, int len)
    {
        for (int i = 0; i < len; i++)
        {
            update(in[inOff + i]);
        }
    }

    public void finish()
    {
        // Taken before padding, because the 0x80 and zero bytes below also go through update and
        // would raise byteCount.
        long bitLength = byteCount << 3;
        update((byte) 0x80);
        // Zero-fills only up to the end of the current 32-bit word.
        while (xBufOff != 0)
        {
            update((byte) 0);
        }
        processLength(bitLength);
        processBlock();
    }

    public void reset()
    {
        // Clears only this class's word buffer and count. Chaining state belongs to subclasses.
        byteCount = 0;
        xBufOff = 0;
        for (int i = 0; i < xBuf.length; i++)
        {
            xBuf[i] = 0;
        }
    }

    public void doFinal(byte[] out)
    {
        doFinal(out, 0);
    }

    public byte[] digest()
    {
        // Subclasses must set digestLength, or this allocates a zero-length array.
        byte[] out = new byte[digestLength];
        doFinal(out, 0);
        return out;
    }

    public int getDigestSize()
    {
        return digestLength;
    }

    public int getBlockSize()
    {
        return blockLength;
    }
}
