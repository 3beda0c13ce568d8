/*
 * Produces random lowercase-alphanumeric strings, with each character drawn by SecureRandom from a
 * 36-character alphabet.
 */
package com.zenlevex.uaf.asm.util;

import java.security.SecureRandom;

public class RandomStringUtil {
	
	public static String generateRandomString(int length){
		StringBuffer alphabet = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyz");
        StringBuffer sb = new StringBuffer();
        SecureRandom random = new SecureRandom();
        int range = alphabet.length();
        // A length of zero or less skips the loop and returns "". A length of 8 gives 36^8, about
        // 2.8 trillion, equally likely strings.
        for (int i = 0; i < length; i ++) {
            sb.append(alphabet.charAt(random.nextInt(range)));
        }
        return sb.toString();
	}
	
}
