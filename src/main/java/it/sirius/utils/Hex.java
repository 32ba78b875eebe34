/*
 * Encodes bytes as uppercase hex, two digits per byte with the high nibble first.
 */
package it.sirius.utils;

/**
 * conversione di byte in testo esadecimale.
 * 
 */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
	
	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		
		for (byte b : bytes) {
			// The mask removes sign extension, so byte 0xA5 gives -6 after the shift, 10 after
			// masking, and digit 'A'.
			sb.append(DIGITS[(b >> 4) & 0x0F]);
			sb.append(DIGITS[b & 0x0F]);
		}
		
		return sb.toString();
	}
}
