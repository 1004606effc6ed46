/*
 * Returns the SHA-1 digest of text as a 40-character lowercase hex string.
 */
package com.melnetia.melnetia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Sha1Hasher {

    public String hash(String text) throws NoSuchAlgorithmException {
        String hexString = "";
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        messageDigest.reset();
        // getBytes() uses the platform default charset, so non-ASCII text hashes according to that
        // encoding.
        messageDigest.update(text.getBytes());
        byte[] resultByte = messageDigest.digest();
        for (int i = 0; i < resultByte.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
            // keeps leading zeros; for example 0x0a becomes "10a", then "0a".
            hexString += Integer.toString( ( resultByte[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hexString;
    }
}
