package com.renbero.sms.messenger;

import java.nio.ByteBuffer;

/**
 * Reads fields out of the gateway packets, which are built big-endian with ByteBuffer.
 */
public class ByteUtil {

	/**
	 * len bytes of src from offset, as a copy.
	 */
	public static byte[] getbytes(byte[] src, int offset, int len) {
		byte[] dest = new byte[len];
		System.arraycopy(src, offset, dest, 0, len);
		return dest;
	}

	/**
	 * The 4 bytes of b at offset as a big-endian int.
	 */
	public static int getint(byte[] b, int offset) {
		return ByteBuffer.wrap(b, offset, 4).getInt();
	}
}
