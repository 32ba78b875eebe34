/*
 * Tests ValuesList loading: an encrypted parameters sample is read, changed and re-encrypted to
 * check MD5 and key handling, and a Database built from hand-made Variables is saved and read back
 * to check how values are converted and which ones are written. crypt uses the same AES/ECB/PKCS5
 * setup and PARAMETERS_KEY as the sample file, so the test can decrypt the sample and encrypt
 * changed content the way the loader expects.
 */
package it.sirius.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Constants;
import it.sirius.console.Variable;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ValuesListTest {
	
	private static final String SAMPLE = "stubs/server/bin/FW/MRC2_1/parameters11.bin";
	
	@TempDir
	Path tmp;
	
	private static byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Constants.PARAMETERS_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
		return cipher.doFinal(data);
	}
	
	@Test
	void cryptedParameters() throws Exception {
		ValuesList vl = new ValuesList();
		// The unchanged sample must decrypt and pass its MD5 check, giving at least one value.
		assertTrue(vl.loadFromCryptedStream(new FileInputStream(SAMPLE)));
		assertTrue(vl.getValuesSize() > 0);
		
		//un valore cambiato non corrisponde piu' all'MD5
		String plain = new String(crypt(Cipher.DECRYPT_MODE, Files.readAllBytes(Path.of(SAMPLE))), StandardCharsets.UTF_8);
		// Prefixing "9" to the first value changes its text (for example "30" becomes "930"),
		// while the MD5 line stays the same, so loading the re-encrypted text has to return false.
		String changed = plain.replace("\t" + vl.getValueAt(0).getValue() + "\r\n", "\t9" + vl.getValueAt(0).getValue() + "\r\n");
		assertFalse(new ValuesList().loadFromCryptedStream(new ByteArrayInputStream(crypt(Cipher.ENCRYPT_MODE, changed.getBytes(StandardCharsets.UTF_8)))));
		
		//uno stream non cifrato con la chiave non si decifra
		assertThrows(Exception.class, () -> new ValuesList().loadFromCryptedStream(new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8))));
	}
	
	/**
	 * Builds a Variable with its raw bytes stored one per slot in value, lowest byte first.
	 */
	private static Variable variable(String name, int type, boolean eeprom, int... bytes) {
		Variable v = new Variable();
		v.m_name = name;
		v.m_type = type;
		v.m_saved_eeprom = eeprom;
		v.m_dn = 2;
		for (int i = 0; i < bytes.length; i++) {
			v.value[i] = bytes[i];
		}
		return v;
	}
	
	@Test
	void savedDatabaseLoadsBack() throws Exception {
		Database db = new Database(1.02f, true);
		// Type 1 with bytes 0x34, 0x08 reads as 0x0834 = 2048 + 52 = 2100, the value expected back
		// below.
		db.addVariable(variable("wheelSize", 1, true, 0x34, 0x08));
		//coefficiente 2.5 (float) applicato a maxSpeed 10 (float)
		db.addVariable(variable("coeff", 3, false, 0x00, 0x00, 0x20, 0x40));
		// Bytes 00 00 20 41 read as the float 0x41200000 = 10.0, and coeff's 00 00 20 40 read as
		// 0x40200000 = 2.5; coefficient index 1 is coeff, the second variable added, so the saved
		// value is 10 * 2.5 = 25.
		Variable speed = variable("maxSpeed", 3, true, 0x00, 0x00, 0x20, 0x41);
		speed.setCoeIdx(1);
		db.addVariable(speed);
		//stringa mai letta e coefficiente oltre la lista: restano nel file
		db.addVariable(variable("name", 4, true));
		Variable limit = variable("limit", 2, true, 7, 0, 0, 0);
		limit.setCoeIdx(9);
		db.addVariable(limit);
		
		Path file = tmp.resolve("db.txt");
		db.saveToFile(file.toString());
		
		ValuesList vl = new ValuesList();
		assertTrue(vl.loadFromStream(new FileInputStream(file.toFile())));
		// Five values come back in order: OscVersion, wheelSize 2100, maxSpeed 25, name as "0" and
		// limit as its raw 7. coeff is absent because it is not marked as saved to EEPROM.
		assertEquals(5, vl.getValuesSize());
		assertEquals("OscVersion", vl.getValueAt(0).getName());
		assertEquals("2100", vl.getValueAt(1).getValue());
		assertEquals("maxSpeed", vl.getValueAt(2).getName());
		assertEquals("25", vl.getValueAt(2).getValue());
		assertEquals("0", vl.getValueAt(3).getValue());
		assertEquals("7", vl.getValueAt(4).getValue());
		
		//file non scrivibile: il chiamante riceve l'errore
		assertThrows(IOException.class, () -> db.saveToFile(tmp.resolve("none/db.txt").toString()));
	}
}
