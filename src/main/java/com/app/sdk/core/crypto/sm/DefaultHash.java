/*
 * Computes a 32-byte digest over 64-byte blocks. processWord packs input bytes into w and calls
 * processBlock once sixteen words are buffered; processBlock expands them, runs 64 rounds and XORs
 * the result into the chaining words v0–v7. processLength places a 64-bit value in the last two
 * words of a block. doFinal calls finish, writes v0–v7 out and resets. All of this state lives in
 * the instance, so one instance hashes one message at a time.
 */
package com.app.sdk.core.crypto.sm;

import com.app.sdk.core.crypto.digest.GeneralDigest;
import com.pridarix.token.sdk.util.ByteCodec;

/**
 * SM3 implementation
 */
public class DefaultHash extends GeneralDigest
{
    /**
     * Chaining words carried from block to block; reset loads their start values and each
     * processBlock XORs into them.
     */
    private int v0, v1, v2, v3, v4, v5, v6, v7;
    private int[] w = new int[68];
    private int[] wPrime = new int[64];

    /**
     * Standard constructor
     */
    public DefaultHash()
    {
        algorithmName = "SM3";
        digestLength = 32;
        blockLength = 64;
        reset();
    }

    /**
     * Each (x << n | x >>> (32 - n)) term here and in permP1 is a 32-bit rotate left by n; this
     * mix is applied to tt2 in every round.
     */
    private int permP0(int x)
    {
        return x ^ (x << 9 | x >>> 23) ^ (x << 17 | x >>> 15);
    }

    private int ff0(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    private int permP1(int x)
    {
        return x ^ (x << 15 | x >>> 17) ^ (x << 23 | x >>> 9);
    }

    /**
     * Majority function: a result bit is 1 when at least two of the inputs have it; used only in
     * rounds 16–63.
     */
    private int ff1(int x, int y, int z)
    {
        return x & y | x & z | y & z;
    }

    private int gg0(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    private int gg1(int x, int y, int z)
    {
        return x & y | ~x & z;
    }

    @Override
    protected void processLength(long v)
    {
        // Only slots 14 and 15 are free for the two length words, so with 15 words buffered the
        // block is compressed first, which also clears w[0..15] and sets xOff to 0.
        if (xOff > 14)
        {
            processBlock();
        }

        w[14] = (int)(v >>> 32);
        // High half goes in w[14], low half in w[15]; the int cast keeps the low 32 bits. This
        // method leaves the block itself for the caller to compress.
        w[15] = (int) (v & 0xffffffff);     
    }

    @Override
    protected void processWord(byte[] in, int inOff)
    {
        // Builds a big-endian word; the first byte needs no mask because the shift by 24 pushes
        // its sign-extended bits out.
        int n = in[inOff] << 24;
        n |= (in[++inOff] & 0xff) << 16;
        n |= (in[++inOff] & 0xff) << 8;
        n |= in[++inOff] & 0xff;
        w[xOff] = n;

        if (++xOff == 16)
        {
            processBlock();
        }
    }

    @Override
    public void doFinal(byte[] out, int outOff)
    {
        // finish flushes the pending input so v0–v7 hold the final state; the eight words go out
        // at 4-byte steps, 32 bytes in all.
        finish();
        ByteCodec.writeInt(v0, out, outOff);
        ByteCodec.writeInt(v1, out, outOff + 4);
        ByteCodec.writeInt(v2, out, outOff + 8);
        ByteCodec.writeInt(v3, out, outOff + 12);
        ByteCodec.writeInt(v4, out, outOff + 16);
        ByteCodec.writeInt(v5, out, outOff + 20);
        ByteCodec.writeInt(v6, out, outOff + 24);
        ByteCodec.writeInt(v7, out, outOff + 28);
        reset();
    }

    /**
     * reset the chaining variables
     */
    @Override
    public void reset()
    {
        super.reset();

        v0 = 0x7380166f;
        v1 = 0x4914b2b9;
        v2 = 0x172442d7;
        v3 = 0xda8a0600;
        v4 = 0xa96f30bc;
        v5 = 0x163138aa;
        v6 = 0xe38dee4d;
        v7 = 0xb0fb0e4e;

        xOff = 0;

        for (int i = 0; i != w.length; i++)
        {
            w[i] = 0;
        }
        for (int i = 0; i != wPrime.length; i++) 
        {
            wPrime[i] = 0;
        }
    }

    @Override
    protected void processBlock()
    {
        // Expands 16 words to 68; each new word reads five earlier ones, so the slots must be
        // filled in increasing order.
        for (int j = 16; j < 68; j++)
        {
            w[j] = permP1(w[j - 16] ^ w[j - 9] ^ (w[j - 3] << 15 | w[j - 3] >>> 17)) ^ (w[j - 13] << 7 | w[j - 13] >>> 25) ^ w[j - 6];
        }

        for (int j = 0; j < 64; j++)
        {
            wPrime[j] = w[j] ^ w[j + 4];
        }

        int a = v0;
        int b = v1;
        int c = v2;
        int d = v3;
        int e = v4;
        int f = v5;
        int g = v6;
        int h = v7;
        
        for (int j = 0; j < 16; j++)
        {
            int a12 = (a << 12) | (a >>> 20) ;
            // Rotates the round constant left by j; at j = 0 Java masks the shift count 32 to 0,
            // so the term is the constant ORed with itself, the constant unchanged.
            int ss1 = a12 + e + ((2043430169 << j )| (2043430169 >>> (32-j)));
            ss1 = ss1 << 7 | ss1 >>> 25;
            int tt1 = ff0(a, b, c) + d + (ss1 ^ a12) + wPrime[j];
            int tt2 = gg0(e, f, g) + h + ss1 +  w[j];
            // shift the working registers
            d = c;
            c = b << 9 | b >>> 23;
            b = a;
            a = tt1;
            h = g;
            g = f << 19 | f >>> 13;
            f = e;
            e = permP0(tt2);
        }

        for (int j = 16; j < 64; j++)
        {
            int a12 = (a << 12) | (a >>> 20) ;
            // Java takes int shift counts modulo 32, so from j = 32 on the rotation is by j - 32;
            // for j = 33 that is a rotation by 1.
            int ss1 = a12 + e + ((2055708042 << j )| (2055708042 >>> (32-j)));
            ss1 = ss1 << 7 | ss1 >>> 25;
            int tt1 = ff1(a, b, c) + d + (ss1 ^ a12) + wPrime[j];
            int tt2 = gg1(e, f, g) + h + ss1 +  w[j];
            // shift the working registers
            d = c;
            c = b << 9 | b >>> 23;
            b = a;
            a = tt1;
            h = g;
            g = f << 19 | f >>> 13;
            f = e;
            e = permP0(tt2);
        }

        v0 ^= a;
        v1 ^= b;
        v2 ^= c;
        v3 ^= d;
        v4 ^= e;
        v5 ^= f;
        v6 ^= g;
        v7 ^= h;

        xOff = 0;
        // Zeroing the first 16 words lets processLength write into an otherwise empty block; words
        // 16–67 are rebuilt by the next expansion.
        for (int i = 0; i < 16; i++)
        {
            w[i] = 0;
        }
    }
}
