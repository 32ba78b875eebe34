package it.sirius.db;

import it.sirius.Constants;
import it.sirius.utils.Md5;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * elenco dei parametri di un file nel formato di Database.saveToFile (righe nome TAB valore, ultima riga MD5).
 * 
 */
public class ValuesList {
	private ArrayList<Value> values = new ArrayList<Value>();
	
	/**
	 * carica un file parametri cifrato (AES-128/ECB/PKCS5Padding).
	 * 
	 * @return true se l'MD5 corrisponde
	 * @throws IOException stream non leggibile
	 * @throws GeneralSecurityException stream non decifrabile con la chiave
	 */
	public boolean loadFromCryptedStream(InputStream is) throws IOException, GeneralSecurityException {
		// the whole stream is read into memory and decrypted in one step; a wrong key or bad
		// padding throws GeneralSecurityException.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Constants.PARAMETERS_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
		
		return loadFromStream(new ByteArrayInputStream(cipher.doFinal(is.readAllBytes())));
	}
	
	/**
	 * carica un file parametri in chiaro.
	 * 
	 * @return true se l'MD5 corrisponde
	 */
	public boolean loadFromStream(InputStream is) throws IOException {
		// clearing first makes a reload replace the earlier values instead of adding to them.
		values.clear();
		
		StringBuilder md5 = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		
		while ((line = in.readLine()) != null) {
			// the limit of 2 keeps any further tabs inside the value; lines without a tab are
			// skipped and are not part of the digest.
			String[] field = line.split("\t", 2);
			
			if (field.length < 2) {
				continue;
			}
			
			// the first MD5 line ends loading, and later lines are ignored; the digest covers
			// "name/value;" for each earlier line, as in "a/1;b/2;".
			if (field[0].equals("MD5")) {
				return field[1].trim().equals(Md5.getHexDigest(md5.toString()));
			}
			
			values.add(new Value(field[0], field[1]));
			md5.append(field[0] + "/" + field[1] + ";");
		}
		
		// with no MD5 line the result is false, but the values read so far stay loaded.
		return false;
	}
	
	public int getValuesSize() {
		return values.size();
	}
	
	public Value getValueAt(int i) {
		return values.get(i);
	}
}
