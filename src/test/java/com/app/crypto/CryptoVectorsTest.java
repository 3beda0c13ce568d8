package com.app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.app.crypto.pbkdf2.Pbkdf2;
import com.app.sdk.core.crypto.sm.DefaultHash;
import com.app.sdk.core.crypto.sm.SMS4Cipher;
import com.pridarix.token.sdk.util.ByteCodec;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoVectorsTest {

    @Test
    public void pbkdf2MatchesRfc6070() {
        byte[] password = "password".getBytes(StandardCharsets.US_ASCII);
        byte[] salt = "salt".getBytes(StandardCharsets.US_ASCII);
        // Two iterations and a 20-byte key, one SHA-1 output long, so exactly one HMAC block is
        // derived.
        assertEquals("EA6C014DC72D6F8CCD1ED92ACE1D41F0D8DE8957",
                ByteCodec.toHex(Pbkdf2.derive(password, salt, 2, 20, "HMacSHA1")));
    }

    @Test
    public void sm3OfAbcAndHashIsResetAfterDigest() {
        DefaultHash sm3 = new DefaultHash();
        sm3.update("abc".getBytes(StandardCharsets.US_ASCII));
        String expected = "66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0";
        assertEquals(expected, ByteCodec.toHex(sm3.digest()));
        // Hashing "abc" again gives the same digest only if digest() reset the state; any leftover
        // input would change the result.
        sm3.update("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(expected, ByteCodec.toHex(sm3.digest()));
    }

    @Test
    public void sm4MatchesStandardVector() {
        byte[] block = ByteCodec.fromHex("0123456789ABCDEFFEDCBA9876543210");
        byte[] out = new byte[16];
        // The same 16 bytes are both input and key. Mode 1 encrypts and mode 0, below, reverses
        // it.
        new SMS4Cipher().crypt(block, 16, block, out, 1);
        assertEquals("681EDF34D206965E86B3E94F536E4246", ByteCodec.toHex(out));
        byte[] back = new byte[16];
        new SMS4Cipher().crypt(out, 16, block, back, 0);
        assertArrayEquals(block, back);
    }

    @Test
    public void seedCipherRoundTripsA32ByteSeed() throws Exception {
        byte[] seed = new byte[32];
        for (int i = 0; i < seed.length; i++) {
            seed[i] = (byte) (i * 7 + 3);
        }
        byte[] key = "TOKEN-SN-0001".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = SMS4Cipher.encrypt(key, seed);
        // A 32-byte seed, two whole blocks, comes back at the same length with no extra block.
        assertEquals(32, cipher.length);
        assertArrayEquals(seed, SMS4Cipher.decrypt(key, cipher));
    }

    @Test
    public void seedCipherRoundTripsA20ByteSeed() throws Exception {
        // 20 bytes is not a multiple of the 16-byte block, yet the round trip must restore all of
        // them exactly.
        byte[] seed = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        byte[] key = "TOKEN-SN-0002".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(seed, SMS4Cipher.decrypt(key, SMS4Cipher.encrypt(key, seed)));
    }
}
