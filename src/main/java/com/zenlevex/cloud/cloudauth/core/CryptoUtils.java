/*
 * Converts between bytes and hex text, encrypts and decrypts strings with AES/ECB/PKCS5Padding,
 * and hashes a key followed by hex-decoded data. Every hex result is lowercase, and hexToBytes
 * uppercases its input, so either case is accepted.
 */
package com.zenlevex.cloud.cloudauth.core;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Returns 0-15 for a hex digit; any other character, including lowercase, gives -1.
     */
    public static byte hexCharToNibble(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    // Decrypt Hex
    public static String aesDecryptHex(String data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptData = hexToBytes(data);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] result = cipher.doFinal(encryptData);
        // Decrypted bytes become text using the platform default charset.
        return new String(result);
    }

    public static String bytesToHex(byte[] hash) {
        String result = null;
        // Null or empty input returns null, not an empty string. Each byte becomes two lowercase
        // digits, so 0x0A becomes "0a".
        if (hash != null && hash.length > 0) {
            StringBuilder hex = new StringBuilder();

            for (int i = 0; i < hash.length; ++i) {
                String shaHex = Integer.toHexString(hash[i] & 255);
                if (shaHex.length() < 2) {
                    hex.append(0);
                }

                hex.append(shaHex);
            }

            result = hex.toString();
        }

        return result;
    }

    /**
     * 将十六进制字符串转换成字节数组
     *
     * @param hex 数据
     * @return 结果
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals(""))
            return null;
        hex = hex.toUpperCase();
        // An odd trailing character is ignored; "ABC" yields the single byte 0xAB.
        int len = hex.length() / 2;
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (hexCharToNibble(chars[pos]) << 4 | hexCharToNibble(chars[pos + 1]));
        }
        return bytes;
    }

    // 加密
    public static String aesEncryptToHex(String data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // The text is encoded with the platform default charset, so both sides must agree on it.
        byte[] encryptData = data.getBytes();
        byte[] result = cipher.doFinal(encryptData);
        return bytesToHex(result);
    }

    // Hash
    public static String hashKeyAndData(String data, byte[] key) throws NoSuchAlgorithmException {
        byte[] d = hexToBytes(data);
        // "SHA" resolves to SHA-1 in the standard providers, giving 20 bytes and 40 hex
        // characters. The key is hashed before the data, so swapping them changes the result.
        MessageDigest digest = MessageDigest.getInstance("SHA");
        digest.update(key);
        digest.update(d);
        byte[] sha = digest.digest();
        return bytesToHex(sha);
    }
}
