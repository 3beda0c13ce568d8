/*
 * Encrypts and decrypts byte arrays with a 16-byte block cipher, each full block processed
 * independently with the same round keys. The static encrypt and decrypt turn a caller key into
 * key bytes through Pbkdf2 and the fixed payload, then run crypt on a fresh instance. crypt
 * expands those bytes into 32 round keys with expandKey, reversing them for decryption, and passes
 * each block through cryptBlock. The key schedule and the block rounds both push words through tau
 * and a rotation-based linear mix. A short tail is handled by ciphertext stealing, so the output
 * of encrypt and decrypt is always as long as the input.
 */
package com.app.sdk.core.crypto.sm;

import com.app.crypto.pbkdf2.Pbkdf2;

import java.nio.charset.StandardCharsets;

public class SMS4Cipher
{
    // placeholder for the fixed key-derivation input
    private static final byte[] payload = "KEY_DERIVATION_SALT_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    /**
     * Byte substitution table, built once per instance by the constructor and read only through
     * tau.
     */
    private byte[] sbox;

    /**
     * Thirty-two fixed words, one mixed into each round key by expandKey in index order.
     */
    private int[] ck = { 462357, 472066609, 943670861, 1415275113, 1886879365, -1936483679, -1464879427,
            -993275175, -521670923, -66909679, 404694573, 876298825, 1347903077, 1819507329, -2003855715,
            -1532251463, -1060647211, -589042959, -117504499, 337322537, 808926789, 1280531041, 1752135293,
            -2071227751, -1599623499, -1128019247, -656414995, -184876535, 269950501, 741554753, 1213159005,
            1684763257 };

    public SMS4Cipher()
    {
        // The table is filled in a local array and assigned to the field only once it is complete.
        byte[] sbox = new byte[256];
        sbox[0x00] = (byte)0xD6; sbox[0x01] = (byte)0x90; sbox[0x02] = (byte)0xE9; sbox[0x03] = (byte)0xFE;
        sbox[0x04] = (byte)0xCC; sbox[0x05] = (byte)0xE1; sbox[0x06] = (byte)0x3D; sbox[0x07] = (byte)0xB7;
        sbox[0x08] = (byte)0x16; sbox[0x09] = (byte)0xB6; sbox[0x0A] = (byte)0x14; sbox[0x0B] = (byte)0xC2;
        sbox[0x0C] = (byte)0x28; sbox[0x0D] = (byte)0xFB; sbox[0x0E] = (byte)0x2C; sbox[0x0F] = (byte)0x05;
        sbox[0x10] = (byte)0x2B; sbox[0x11] = (byte)0x67; sbox[0x12] = (byte)0x9A; sbox[0x13] = (byte)0x76;
        sbox[0x14] = (byte)0x2A; sbox[0x15] = (byte)0xBE; sbox[0x16] = (byte)0x04; sbox[0x17] = (byte)0xC3;
        sbox[0x18] = (byte)0xAA; sbox[0x19] = (byte)0x44; sbox[0x1A] = (byte)0x13; sbox[0x1B] = (byte)0x26;
        sbox[0x1C] = (byte)0x49; sbox[0x1D] = (byte)0x86; sbox[0x1E] = (byte)0x06; sbox[0x1F] = (byte)0x99;
        sbox[0x20] = (byte)0x9C; sbox[0x21] = (byte)0x42; sbox[0x22] = (byte)0x50; sbox[0x23] = (byte)0xF4;
        sbox[0x24] = (byte)0x91; sbox[0x25] = (byte)0xEF; sbox[0x26] = (byte)0x98; sbox[0x27] = (byte)0x7A;
        sbox[0x28] = (byte)0x33; sbox[0x29] = (byte)0x54; sbox[0x2A] = (byte)0x0B; sbox[0x2B] = (byte)0x43;
        sbox[0x2C] = (byte)0xED; sbox[0x2D] = (byte)0xCF; sbox[0x2E] = (byte)0xAC; sbox[0x2F] = (byte)0x62;
        sbox[0x30] = (byte)0xE4; sbox[0x31] = (byte)0xB3; sbox[0x32] = (byte)0x1C; sbox[0x33] = (byte)0xA9;
        sbox[0x34] = (byte)0xC9; sbox[0x35] = (byte)0x08; sbox[0x36] = (byte)0xE8; sbox[0x37] = (byte)0x95;
        sbox[0x38] = (byte)0x80; sbox[0x39] = (byte)0xDF; sbox[0x3A] = (byte)0x94; sbox[0x3B] = (byte)0xFA;
        sbox[0x3C] = (byte)0x75; sbox[0x3D] = (byte)0x8F; sbox[0x3E] = (byte)0x3F; sbox[0x3F] = (byte)0xA6;
        sbox[0x40] = (byte)0x47; sbox[0x41] = (byte)0x07; sbox[0x42] = (byte)0xA7; sbox[0x43] = (byte)0xFC;
        sbox[0x44] = (byte)0xF3; sbox[0x45] = (byte)0x73; sbox[0x46] = (byte)0x17; sbox[0x47] = (byte)0xBA;
        sbox[0x48] = (byte)0x83; sbox[0x49] = (byte)0x59; sbox[0x4A] = (byte)0x3C; sbox[0x4B] = (byte)0x19;
        sbox[0x4C] = (byte)0xE6; sbox[0x4D] = (byte)0x85; sbox[0x4E] = (byte)0x4F; sbox[0x4F] = (byte)0xA8;
        sbox[0x50] = (byte)0x68; sbox[0x51] = (byte)0x6B; sbox[0x52] = (byte)0x81; sbox[0x53] = (byte)0xB2;
        sbox[0x54] = (byte)0x71; sbox[0x55] = (byte)0x64; sbox[0x56] = (byte)0xDA; sbox[0x57] = (byte)0x8B;
        sbox[0x58] = (byte)0xF8; sbox[0x59] = (byte)0xEB; sbox[0x5A] = (byte)0x0F; sbox[0x5B] = (byte)0x4B;
        sbox[0x5C] = (byte)0x70; sbox[0x5D] = (byte)0x56; sbox[0x5E] = (byte)0x9D; sbox[0x5F] = (byte)0x35;
        sbox[0x60] = (byte)0x1E; sbox[0x61] = (byte)0x24; sbox[0x62] = (byte)0x0E; sbox[0x63] = (byte)0x5E;
        sbox[0x64] = (byte)0x63; sbox[0x65] = (byte)0x58; sbox[0x66] = (byte)0xD1; sbox[0x67] = (byte)0xA2;
        sbox[0x68] = (byte)0x25; sbox[0x69] = (byte)0x22; sbox[0x6A] = (byte)0x7C; sbox[0x6B] = (byte)0x3B;
        sbox[0x6C] = (byte)0x01; sbox[0x6D] = (byte)0x21; sbox[0x6E] = (byte)0x78; sbox[0x6F] = (byte)0x87;
        sbox[0x70] = (byte)0xD4; sbox[0x71] = (byte)0x00; sbox[0x72] = (byte)0x46; sbox[0x73] = (byte)0x57;
        sbox[0x74] = (byte)0x9F; sbox[0x75] = (byte)0xD3; sbox[0x76] = (byte)0x27; sbox[0x77] = (byte)0x52;
        sbox[0x78] = (byte)0x4C; sbox[0x79] = (byte)0x36; sbox[0x7A] = (byte)0x02; sbox[0x7B] = (byte)0xE7;
        sbox[0x7C] = (byte)0xA0; sbox[0x7D] = (byte)0xC4; sbox[0x7E] = (byte)0xC8; sbox[0x7F] = (byte)0x9E;
        sbox[0x80] = (byte)0xEA; sbox[0x81] = (byte)0xBF; sbox[0x82] = (byte)0x8A; sbox[0x83] = (byte)0xD2;
        sbox[0x84] = (byte)0x40; sbox[0x85] = (byte)0xC7; sbox[0x86] = (byte)0x38; sbox[0x87] = (byte)0xB5;
        sbox[0x88] = (byte)0xA3; sbox[0x89] = (byte)0xF7; sbox[0x8A] = (byte)0xF2; sbox[0x8B] = (byte)0xCE;
        sbox[0x8C] = (byte)0xF9; sbox[0x8D] = (byte)0x61; sbox[0x8E] = (byte)0x15; sbox[0x8F] = (byte)0xA1;
        sbox[0x90] = (byte)0xE0; sbox[0x91] = (byte)0xAE; sbox[0x92] = (byte)0x5D; sbox[0x93] = (byte)0xA4;
        sbox[0x94] = (byte)0x9B; sbox[0x95] = (byte)0x34; sbox[0x96] = (byte)0x1A; sbox[0x97] = (byte)0x55;
        sbox[0x98] = (byte)0xAD; sbox[0x99] = (byte)0x93; sbox[0x9A] = (byte)0x32; sbox[0x9B] = (byte)0x30;
        sbox[0x9C] = (byte)0xF5; sbox[0x9D] = (byte)0x8C; sbox[0x9E] = (byte)0xB1; sbox[0x9F] = (byte)0xE3;
        sbox[0xA0] = (byte)0x1D; sbox[0xA1] = (byte)0xF6; sbox[0xA2] = (byte)0xE2; sbox[0xA3] = (byte)0x2E;
        sbox[0xA4] = (byte)0x82; sbox[0xA5] = (byte)0x66; sbox[0xA6] = (byte)0xCA; sbox[0xA7] = (byte)0x60;
        sbox[0xA8] = (byte)0xC0; sbox[0xA9] = (byte)0x29; sbox[0xAA] = (byte)0x23; sbox[0xAB] = (byte)0xAB;
        sbox[0xAC] = (byte)0x0D; sbox[0xAD] = (byte)0x53; sbox[0xAE] = (byte)0x4E; sbox[0xAF] = (byte)0x6F;
        sbox[0xB0] = (byte)0xD5; sbox[0xB1] = (byte)0xDB; sbox[0xB2] = (byte)0x37; sbox[0xB3] = (byte)0x45;
        sbox[0xB4] = (byte)0xDE; sbox[0xB5] = (byte)0xFD; sbox[0xB6] = (byte)0x8E; sbox[0xB7] = (byte)0x2F;
        sbox[0xB8] = (byte)0x03; sbox[0xB9] = (byte)0xFF; sbox[0xBA] = (byte)0x6A; sbox[0xBB] = (byte)0x72;
        sbox[0xBC] = (byte)0x6D; sbox[0xBD] = (byte)0x6C; sbox[0xBE] = (byte)0x5B; sbox[0xBF] = (byte)0x51;
        sbox[0xC0] = (byte)0x8D; sbox[0xC1] = (byte)0x1B; sbox[0xC2] = (byte)0xAF; sbox[0xC3] = (byte)0x92;
        sbox[0xC4] = (byte)0xBB; sbox[0xC5] = (byte)0xDD; sbox[0xC6] = (byte)0xBC; sbox[0xC7] = (byte)0x7F;
        sbox[0xC8] = (byte)0x11; sbox[0xC9] = (byte)0xD9; sbox[0xCA] = (byte)0x5C; sbox[0xCB] = (byte)0x41;
        sbox[0xCC] = (byte)0x1F; sbox[0xCD] = (byte)0x10; sbox[0xCE] = (byte)0x5A; sbox[0xCF] = (byte)0xD8;
        sbox[0xD0] = (byte)0x0A; sbox[0xD1] = (byte)0xC1; sbox[0xD2] = (byte)0x31; sbox[0xD3] = (byte)0x88;
        sbox[0xD4] = (byte)0xA5; sbox[0xD5] = (byte)0xCD; sbox[0xD6] = (byte)0x7B; sbox[0xD7] = (byte)0xBD;
        sbox[0xD8] = (byte)0x2D; sbox[0xD9] = (byte)0x74; sbox[0xDA] = (byte)0xD0; sbox[0xDB] = (byte)0x12;
        sbox[0xDC] = (byte)0xB8; sbox[0xDD] = (byte)0xE5; sbox[0xDE] = (byte)0xB4; sbox[0xDF] = (byte)0xB0;
        sbox[0xE0] = (byte)0x89; sbox[0xE1] = (byte)0x69; sbox[0xE2] = (byte)0x97; sbox[0xE3] = (byte)0x4A;
        sbox[0xE4] = (byte)0x0C; sbox[0xE5] = (byte)0x96; sbox[0xE6] = (byte)0x77; sbox[0xE7] = (byte)0x7E;
        sbox[0xE8] = (byte)0x65; sbox[0xE9] = (byte)0xB9; sbox[0xEA] = (byte)0xF1; sbox[0xEB] = (byte)0x09;
        sbox[0xEC] = (byte)0xC5; sbox[0xED] = (byte)0x6E; sbox[0xEE] = (byte)0xC6; sbox[0xEF] = (byte)0x84;
        sbox[0xF0] = (byte)0x18; sbox[0xF1] = (byte)0xF0; sbox[0xF2] = (byte)0x7D; sbox[0xF3] = (byte)0xEC;
        sbox[0xF4] = (byte)0x3A; sbox[0xF5] = (byte)0xDC; sbox[0xF6] = (byte)0x4D; sbox[0xF7] = (byte)0x20;
        sbox[0xF8] = (byte)0x79; sbox[0xF9] = (byte)0xEE; sbox[0xFA] = (byte)0x5F; sbox[0xFB] = (byte)0x3E;
        sbox[0xFC] = (byte)0xD7; sbox[0xFD] = (byte)0xCB; sbox[0xFE] = (byte)0x39; sbox[0xFF] = (byte)0x48;
        this.sbox = sbox;
    }

    /**
     * Replaces each of the four bytes of x with its table entry; the & 0xFF undoes byte sign
     * extension so the shifted values don't spill into higher bytes.
     */
    private int tau(int x)
    {
        return (((sbox[x >>> 24 & 0x00FF]&0x000000FF) << 24)
                | ((sbox[(x >>> 16) & 0x00FF]&0x000000FF) << 16)
                | ((sbox[(x >>> 8) & 0x000000FF]&0x000000FF) << 8)
                | (sbox[x & 0x000000FF]&0x000000FF));
    }

    /**
     * Rotate left by d; the callers in this class pass only 2, 10, 13, 18, 23 or 24.
     */
    private int rotl(int x, int d)
    {
        return (x << d) | (x >>> (32 - d));
    }

    /**
     * mkey must supply at least 16 bytes, read big-endian into four words, and ckey at least 32
     * slots. An enc of 0 yields decryption order and any other value yields encryption order.
     */
    private void expandKey(byte[] mkey, int[] ckey, int enc)
    {
        int mk[] = new int[4];
        int k[] = new int[4];
        int midX[] = new int [4];

        k[0] = mkey[0 + 0] & 0xff;
        k[1] = mkey[0 + 1] & 0xff;
        k[2] = mkey[0 + 2] & 0xff;
        k[3] = mkey[0 + 3] & 0xff;
        mk[0] = (k[0] << 24) | (k[1] << 16) | (k[2] << 8) | (k[3]);

        k[0] = mkey[4 + 0] & 0xff;
        k[1] = mkey[4 + 1] & 0xff;
        k[2] = mkey[4 + 2] & 0xff;
        k[3] = mkey[4 + 3] & 0xff;
        mk[1] = (k[0] << 24) | (k[1] << 16) | (k[2] << 8) | (k[3]);

        k[0] = mkey[8 + 0] & 0xff;
        k[1] = mkey[8 + 1] & 0xff;
        k[2] = mkey[8 + 2] & 0xff;
        k[3] = mkey[8 + 3] & 0xff;
        mk[2] = (k[0] << 24) | (k[1] << 16) | (k[2] << 8) | (k[3]);

        k[0] = mkey[12 + 0] & 0xff;
        k[1] = mkey[12 + 1] & 0xff;
        k[2] = mkey[12 + 2] & 0xff;
        k[3] = mkey[12 + 3] & 0xff;
        mk[3] = (k[0] << 24) | (k[1] << 16) | (k[2] << 8) | (k[3]);

        // Each key word is mixed with a fixed word before the first round.
        k[0] = mk[0] ^ 0xa3b1bac6;
        k[1] = mk[1] ^ 0x56aa3350;
        k[2] = mk[2] ^ 0x677d9197;
        k[3] = mk[3] ^ 0xb27022dc;

        // k works as a rolling window: each step XORs a transformed mix of the other three words
        // and one ck word into the oldest slot, and that new value becomes the next round key, so
        // round key n depends on every key before it.
        for (int i = 0; i < 32; i += 4)
        {
            midX[0] = tau(k[1] ^ k[2] ^ k[3] ^ this.ck[i + 0]);
            k[0] ^= keyLinearTransform(midX[0]);
            ckey[i + 0] = k[0];

            midX[1] = tau(k[2] ^ k[3] ^ k[0] ^ this.ck[i + 1]);
            k[1] ^= keyLinearTransform(midX[1]);
            ckey[i + 1] = k[1];

            midX[2] = tau(k[3] ^ k[0] ^ k[1] ^ this.ck[i + 2]);
            k[2] ^= keyLinearTransform(midX[2]);
            ckey[i + 2] = k[2];

            midX[3] = tau(k[0] ^ k[1] ^ k[2] ^ this.ck[i + 3]);
            k[3] ^= keyLinearTransform(midX[3]);
            ckey[i + 3] = k[3];
        }

        // decryption uses the round keys in reverse order
        if (enc == 0)
        {
            // Swaps index i with 31 - i over the first half, e.g. 0 with 31 and 15 with 16, so
            // cryptBlock can run its unchanged round order to undo encryption.
            for (int i = 0; i < 16; i++)
            {
                int tmp = ckey[i];
                ckey[i] = ckey[31 - i];
                ckey[31 - i] = tmp;
            }
        }
    }

    private static byte[] deriveKey(byte[] userkey)
    {
        // All other arguments are fixed, so the same userkey always yields the same key bytes;
        // expandKey reads only the first 16 of them.
        return Pbkdf2.derive(payload, userkey, 30, 24, "SM3");
    }

    /***
     * Encrypted buffer using SMS4 symmetrical encryption algorithm.
     * @param userkey  input password
     * @param in  input buffer to be encrypted
     * @return  encrypted buffer
     * @throws Exception  important error occurred in encrypting buffer process
     */
    public static byte[] encrypt(byte[] userkey, byte[] in) throws Exception
    {
        // A new instance per call means no state is shared between calls. crypt returns nonzero
        // only for a length from 1 to 15, and that case becomes an Exception.
        SMS4Cipher sms4 = new SMS4Cipher();
        byte[] out = new byte[in.length];
        if (sms4.crypt(in, in.length, deriveKey(userkey) , out, 1) != 0)
            throw new Exception("Encrypt or decrypt that by SMS4 is error!");

        return out;
    }

    /**
     * Mix applied to each round's tau output in cryptBlock; the key schedule uses the lighter
     * keyLinearTransform, with rotations 13 and 23.
     */
    private int linearTransform(int x)
    {
        return rotl(x, 2) ^ x ^ rotl(x, 10) ^ rotl(x, 18) ^ rotl(x, 24);
    }

    /***
     * Decrypted buffer using SMS4 symmetrical encryption algorithm.
     * @param userkey  input password
     * @param in  input buffer to be decrypted
     * @return  decrypted buffer
     * @throws Exception important error occurred in decrypting buffer process
     */
    public static byte[] decrypt(byte[] userkey, byte[] in) throws Exception
    {
        SMS4Cipher sms4 = new SMS4Cipher();
        byte[] out = new byte[in.length];
        // Passing 0 reverses the round keys, so input produced by encrypt with the same userkey
        // comes back as its plaintext, including a stolen tail.
        if (sms4.crypt(in, in.length,  deriveKey(userkey), out, 0) != 0)
            throw new Exception("Encrypt or decrypt that by SMS4 is error!");

        return out;
    }

    private int keyLinearTransform(int x)
    {
        return rotl(x, 13) ^ x ^ rotl(x, 23);
    }

    /**
     * enc is 1 to encrypt, 0 to decrypt; a trailing partial block takes ciphertext stealing
     * from the block before it, and a length under 16 that is not 0 fails.
     */
    public int crypt(byte[] in, int length, byte[] userkey, byte[] out, int enc)
    {
        // inbuf and outbuf are reused for every block; after the loop, outbuf still holds the last
        // full output block, which the tail step needs.
        byte[] inbuf = new byte[16];
        byte[] outbuf = new byte[16];
        
        int[] ckey = new int[32];
        int j = 0;
        expandKey(userkey, ckey, enc);
        // Full blocks are processed independently at offset j with the same round keys.
        while (length >= 16)
        {
            System.arraycopy(in, j, inbuf, 0, 16);
            cryptBlock(inbuf, outbuf, ckey);
            System.arraycopy(outbuf, 0, out, j, 16);
            length -= 16;
            j += 16;
        }
        if (length > 0)
        {
            // With no full block before the tail there is nothing to steal from, so 1 to 15 bytes
            // return -1; a length of 0 returns 0 and leaves out untouched.
            if (j == 0)
                return -1;
            // Trace for 20 bytes: after one block j = 16 and length = 4. The first 4 bytes of the
            // last output block go to out[16..19], the input tail replaces those same 4 bytes in
            // outbuf, and the 16 reprocessed bytes overwrite out[0..15]. In decryption the same
            // steps restore the tail first and then the full block.
            System.arraycopy(outbuf, 0, out, j, length);
            System.arraycopy(in, j, outbuf, 0, length);
            cryptBlock(outbuf, inbuf, ckey);
            System.arraycopy(inbuf, 0, out, j - 16, 16);
        }

        return 0;
    }

    /**
     * Runs one 16-byte block through 32 rounds; the direction comes only from the order of ckey.
     * in and out need at least 16 bytes, and ckey needs 32 entries.
     */
    void cryptBlock(byte[] in, byte[] out, int[] ckey)
    {
        int x[] = new int[4];
        int temp[] = new int[4];
        temp[0] = in[0 + 0] & 0xff;
        temp[1] = in[0 + 1] & 0xff;
        temp[2] = in[0 + 2] & 0xff;
        temp[3] = in[0 + 3] & 0xff;
        // Each group of four input bytes becomes one big-endian word.
        x[0] = (temp[0] << 24) | (temp[1] << 16) | (temp[2] << 8) | (temp[3]);

        temp[0] = in[4 + 0] & 0xff;
        temp[1] = in[4 + 1] & 0xff;
        temp[2] = in[4 + 2] & 0xff;
        temp[3] = in[4 + 3] & 0xff;
        x[1] = (temp[0] << 24) | (temp[1] << 16) | (temp[2] << 8) | (temp[3]);

        temp[0] = in[8 + 0] & 0xff;
        temp[1] = in[8 + 1] & 0xff;
        temp[2] = in[8 + 2] & 0xff;
        temp[3] = in[8 + 3] & 0xff;
        x[2] = (temp[0] << 24) | (temp[1] << 16) | (temp[2] << 8) | (temp[3]);

        temp[0] = in[12 + 0] & 0xff;
        temp[1] = in[12 + 1] & 0xff;
        temp[2] = in[12 + 2] & 0xff;
        temp[3] = in[12 + 3] & 0xff;
        x[3] = (temp[0] << 24) | (temp[1] << 16) | (temp[2] << 8) | (temp[3]);

        // Four rounds per iteration, 32 in all. Each round XORs a transform of the other three
        // words and one round key into the next word in turn, so the words rotate roles without
        // being moved.
        for (int i = 0; i < 32; i += 4)
        {
            int midX0 = tau(x[1] ^ x[2] ^ x[3] ^ ckey[i + 0]);
            x[0] ^= linearTransform(midX0);

            int midX1 = tau(x[2] ^ x[3] ^ x[0] ^ ckey[i + 1]);
            x[1] ^= linearTransform(midX1);

            int midX2 = tau(x[3] ^ x[0] ^ x[1] ^ ckey[i + 2]);
            x[2] ^= linearTransform(midX2);

            int midX3 = tau(x[0] ^ x[1] ^ x[2] ^ ckey[i + 3]);
            x[3] ^= linearTransform(midX3);
        }

        // output words in reverse order
        for (int i = 0; i < 16; i += 4)
        {
            // i / 4 runs from 0 to 3, so bytes 0–3 come from x[3] and bytes 12–15 from x[0], each
            // word written high byte first.
            out[i + 0] = (byte) ((x[3 - i / 4] >>> 24) & 0xff);
            out[i + 1] = (byte) ((x[3 - i / 4] >>> 16) & 0xff);
            out[i + 2] = (byte) ((x[3 - i / 4] >>> 8) & 0xff);
            out[i + 3] = (byte) (x[3 - i / 4] & 0xff);
        }
    }
}
