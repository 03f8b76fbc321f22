package com.p201601.net;

/**
 * Big-endian conversions for the request and reply headers.
 */
public class ByteUtils {
	public static byte[] intToBytesWithLength(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}

	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}
}
