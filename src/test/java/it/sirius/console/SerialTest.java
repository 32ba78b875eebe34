package it.sirius.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.BoardStub;
import it.sirius.Loader;
import it.sirius.db.Database;
import it.sirius.db.ValuesList;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SerialTest {
	
	@TempDir
	Path tmp;
	
	@AfterEach
	void close() {
		Serial.closeConnection();
	}
	
	/**
	 * legge una variabile come fa LoaderForm.getVarString.
	 */
	static String readVar(String name) {
		assertTrue(Serial.sendReadVarString(name));
		DataPacket sp = Serial.getSerialResponse((byte)22, 500);
		return sp == null ? null : new String(sp.data).replace(name, "").trim();
	}
	
	@Test
	void readAndWriteByName() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display")) {
			Serial.openConnection(board.port, 115200);
			
			assertEquals("EP3-4.65.02", readVar("FWVer"));
			
			assertTrue(Serial.sendWriteVarString("isInUpdate", "1"));
			assertNotNull(Serial.getSerialResponse((byte)2, 500));
			assertEquals("1", readVar("isInUpdate"));
			
			//variabile che la board non ha: nessuna risposta
			assertNull(readVar("noSuchVariable"));
		}
	}
	
	@Test
	void closedPortRefusesWrites() {
		Serial.closeConnection();
		
		assertTrue(!Serial.isOpened());
		assertTrue(!Serial.sendWriteVarString("isInUpdate", "1"));
		assertNull(Serial.getSerialResponse((byte)22, 50));
	}
	
	@Test
	void databaseSavedToFile() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display")) {
			Serial.openConnection(board.port, 115200);
			
			Database db = Serial.getDatabase(null);
			assertNotNull(db);
			assertTrue(db.getDatabaseSize() > 4);
			
			Path file = tmp.resolve("db.txt");
			db.saveToFile(file.toString());
			
			String text = Files.readString(file);
			assertTrue(text.contains("odometer[m]\t12345\r\n"));
			assertTrue(text.contains("maxSpeed\t25\r\n"));
			
			ValuesList vl = new ValuesList();
			assertTrue(vl.loadFromStream(new FileInputStream(file.toFile())));
			assertEquals(db.getRetainVariablesSize() + 1, vl.getValuesSize());
		}
	}
	
	@Test
	void motorUploadFromBios() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display", "--bios")) {
			Serial.openConnection(board.port, 115200);
			
			//come SerialMotorUpdater: firmware, regole, hardware, regole, upload, salto in applicazione
			MicroLoader ml = new MicroLoader(new FileInputStream("stubs/server/bin/FW/MRC2_1/micro_XMC4400.bin"));
			ml.loadRules(new FileInputStream("stubs/server/bin/FW/MRC2_1/rules.properties"));
			
			Header h = ml.checkForHardare();
			assertNotNull(h);
			assertTrue(ml.checkRules(h));
			
			MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());
			assertNotNull(md);
			assertEquals(Loader.messageBundle.getString("loader.update.success"), ml.serialUpdateFirmwareBios(md, null));
			
			//uscita dal bios come SerialMotorUpdater, con purge dopo ogni invio
			Serial.sendSetJumpFlag((byte)1);
			Serial.purge();
			Thread.sleep(100);
			Serial.sendJumpToApplication();
			Serial.purge();
			Thread.sleep(100);
			
			assertEquals("EP3-4.66.00", readVar("FWVer"));
		}
	}
}
