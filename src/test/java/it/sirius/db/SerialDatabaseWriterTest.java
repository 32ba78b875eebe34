/*
 * Checks that the string and index database writers push a parameters file onto a simulated board
 * over the serial connection, and that a file whose MD5 does not match is not written.
 * parametersFile builds the input file, each writer's run() sends it, and savedDatabase reads the
 * board's database back through Serial and saves it as text for the assertions. Each test must
 * open the connection on the stub's port before running a writer, and close() drops it after every
 * test so the next one can open it again.
 */
package it.sirius.db;

import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.BoardStub;
import it.sirius.console.Serial;
import it.sirius.utils.Md5;
import it.sirius.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SerialDatabaseWriterTest {
	
	@TempDir
	Path tmp;
	
	@AfterEach
	void close() {
		Serial.closeConnection();
	}
	
	/**
	 * scrive un file parametri nel formato di Database.saveToFile.
	 */
	private String parametersFile(String name, String md5Suffix, String... pairs) throws Exception {
		StringBuilder sb = new StringBuilder();
		StringBuilder md5 = new StringBuilder();
		
		for (int i = 0; i < pairs.length; i += 2) {
			// Each pair becomes one tab-separated line ending in CRLF, and is also added to the
			// checksum input as name/value; so "wheelSize","2500" gives the line
			// "wheelSize\t2500\r\n" and the checksum text "wheelSize/2500;".
			sb.append(pairs[i] + "\t" + pairs[i + 1] + "\r\n");
			md5.append(pairs[i] + "/" + pairs[i + 1] + ";");
		}
		// The digest covers the checksum text plus md5Suffix: an empty suffix gives a matching MD5
		// line, while "x" hashes "wheelSize/2500;x" and gives a digest that no longer matches the
		// lines.
		sb.append("MD5\t" + Md5.getHexDigest(md5.toString() + md5Suffix) + "\r\n");
		
		Path file = tmp.resolve(name);
		Utils.writeToFile(file.toString(), sb.toString());
		return file.toString();
	}
	
	/**
	 * rilegge il database della board come lo salva il programma.
	 */
	private String savedDatabase() throws Exception {
		// Returns the database as the board holds it after the writes, so the assertions check
		// what reached the board and not the input file.
		Database db = Serial.getDatabase(null);
		Path file = tmp.resolve("saved.txt");
		db.saveToFile(file.toString());
		return Files.readString(file);
	}
	
	@Test
	void stringWriterPutsValuesOnBoard() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display")) {
			Serial.openConnection(board.port, 115200);
			
			//file con MD5 errato: nessuna scrittura
			new SerialDatabaseStringWriter(parametersFile("bad.txt", "x", "wheelSize", "2500"), null, false).run();
			// The board must not hold 2500 for wheelSize after the file with the wrong MD5 is run.
			assertTrue(!savedDatabase().contains("wheelSize\t2500\r\n"));
			
			// The Value passed as second argument is written together with the file's pairs, as
			// the odometer[m] assertion below shows.
			SerialDatabaseStringWriter w = new SerialDatabaseStringWriter(parametersFile("good.txt", "", "OscVersion", "1.70", "wheelSize", "2200", "maxSpeed", "30"), new Value("odometer[m]", "777"), false);
			w.run();
			
			String saved = savedDatabase();
			assertTrue(saved.contains("wheelSize\t2200\r\n"));
			assertTrue(saved.contains("maxSpeed\t30\r\n"));
			assertTrue(saved.contains("odometer[m]\t777\r\n"));
		}
	}
	
	@Test
	void indexWriterPutsValuesOnBoard() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display")) {
			Serial.openConnection(board.port, 115200);
			
			// The index writer gets the same input format as the string writer, with 2300 for
			// wheelSize so its result is told apart.
			new SerialDatabaseIndexWriter(parametersFile("good.txt", "", "OscVersion", "1.70", "wheelSize", "2300", "maxSpeed", "30"), null, false).run();
			
			String saved = savedDatabase();
			assertTrue(saved.contains("wheelSize\t2300\r\n"));
			assertTrue(saved.contains("maxSpeed\t30\r\n"));
		}
	}
}
