package it.sirius.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * digest MD5 di una stringa.
 * 
 */
public class Md5 {
	/**
	 * @return MD5 della stringa in esadecimale minuscolo
	 */
	public static String getHexDigest(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// UTF-8 matches how ValuesList decodes the file; the result is lowercased because Hex
			// emits uppercase.
			return Hex.byteArrayToHex(md.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
