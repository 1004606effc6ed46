/*
 * Rotates bytes by key digits. encodeWithDeviceId rotates each character by one hex digit of the
 * device ANDROID_ID, alternating left and right rotations, and writes two hex digits for each
 * character. decodeByte and its odd and even wrappers read a byte pair at an offset and rotate
 * each byte by key digits to form a 16-bit value. hexToBytes turns a hex string into the byte
 * array these readers expect.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.provider.Settings;

abstract class SplineCodec {

	private static float[] scratchHsv1 = new float[3];
	private static float[] scratchHsv2 = new float[3];

	public static int decodeByte(byte[] encPixels, int val, String pass) {

		int i = val;
		int passLen = pass.length();
		int code1, code2 = 0;

		// key digits for the low and the high byte
		code1 = Integer.decode("0x" + pass.substring(i % passLen, (i % passLen) + 1));
		// With a key of length 8 and val 7, 7+2 exceeds 8, so code2 stays 0 and the high byte is
		// not rotated.
		if ((i % passLen) + 2 <= passLen) {
			code2 = Integer.decode("0x" + pass.substring((i + 1) % passLen, (i + 1) % passLen + 1));
		}
		// combine the two decoded bytes into one 16-bit value
		int p = ((0xFF & (int) encPixels[i + 1]));
		int p1 = ((0xFF & (int) encPixels[i]));
		int p2 = (rotateLeft8(p, code2) << 8);
		int p3 = rotateRight8(p1, code1);
		return p2 | p3;

	}

	public static String encodeWithDeviceId(Context ctx, String val) {
		// the device id, padded to an even length, is the key
		String androidID = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		int strLen = val.length() ;
		// An ANDROID_ID of odd length is padded with "0" to make the key.
		int keyLen = (androidID.length() % 2f == 0) ? androidID.length() : androidID.length() + 1;
		String key = androidID;
		if (androidID.length() != keyLen) {
			key = androidID + "0";
		}
		String enc = "";
		int keyCode;
		for (int i = 0; i < strLen; i++) {
			keyCode =  Integer.decode("0x" + (key.substring((i % key.length()), (i % key.length()) + 1)));
			int val1 = val.codePointAt(i);
			// The rotations mask their result to 0–255, so each character always yields exactly
			// two hex digits.
			int val2 = (i % 2 == 0) ? rotateLeft8(val1, keyCode) : rotateRight8(val1, keyCode);
			enc += String.format("%02x", val2);
		}
		return enc;
	}

	public static int decodeOddByte(byte[] encPixels, int i, String pass) {

		// Index i reads the byte pair at 4i+6, while the even version reads 4i+4. For i=1 that is
		// offsets 10 and 8, and bytes 0 to 3 are never read by either.
		return decodeByte(encPixels, (i * 4) + 6, pass);
	}

	public static int decodeEvenByte(byte[] encPixels, int i, String pass) {

		return decodeByte(encPixels, (i * 4) + 4, pass);

	}

	/**
	 * Rotates within 8 bits, with the factor taken mod 8: rotateLeft8(0x81,1) gives
	 * 0x02|0x01=0x03.
	 */
	public static int rotateLeft8(int num, int factor) {
		int minor = num << (factor % 8 & 0xFF);
		int major = num >> (8 - factor % 8 & 0xFF);
		return (minor & 0xFF) | (major & 0xFF);
	}

	public static int rotateRight8(int num, int factor) {
		int minor = num << (8 - (factor % 8 & 0xFF));
		int major = num >> (factor % 8 & 0xFF);
		return (minor & 0xFF) | (major & 0xFF);
	}

	public static byte[] hexToBytes(String str) {
		// Each pair of hex digits becomes one byte. An odd trailing character is dropped, and a
		// non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[str.length()/2];
		for (int i = 0,j=0; i < str.length() - 1; i+=2,j++) {
			bytes[j] = (byte) (Integer.decode("0x" + (str.substring(i, i + 2))) & 0xFF );
		}
		return bytes;
	}

}
