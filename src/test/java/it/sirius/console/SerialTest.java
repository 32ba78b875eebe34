/*
 * Integration tests that open the board script's port and drive Serial and Commands through whole
 * flows: reading and writing by name, reading and saving the database, motor upload from the bios,
 * display update and the BLE tunnel. One test exercises the packet parser on a hand-built frame
 * with no port at all. Serial holds a single static port and receive buffer, so these tests must
 * not run in parallel.
 */
package it.sirius.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.BaseConstants.ReceiveStatus;
import it.sirius.BoardStub;
import it.sirius.Loader;
import it.sirius.db.Database;
import it.sirius.db.ValuesList;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;
import it.sirius.hardware.frames.DisplayPacket;
import it.sirius.utils.Hex;
import it.sirius.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SerialTest {
	
	/**
	 * JUnit creates a fresh directory for each test; only databaseSavedToFile writes into it.
	 */
	@TempDir
	Path tmp;
	
	@AfterEach
	void close() {
		// The port is static in Serial, so closing it after each test, failed ones included, lets
		// the next test open a new one.
		Serial.closeConnection();
	}
	
	/**
	 * legge una variabile come fa LoaderForm.getVarString.
	 */
	static String readVar(String name) {
		assertTrue(Serial.sendReadVarString(name));
		DataPacket sp = Serial.getSerialResponse((byte)22, 500);
		// trim also removes the NUL padding of the 256-byte data array, and removing the name
		// leaves only the value. The method returns null if no packet with command 22 arrives
		// within 500 ms.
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
	void packetLongerThan127Bytes() {
		// The frame is command, length, 130 data bytes and an XOR checksum over the first 132
		// bytes. A length of 130 is -126 as a signed byte, so the test fails if the parser reads
		// it as signed.
		byte[] frame = new byte[133];
		frame[0] = 0x43;
		frame[1] = (byte)130;
		for (int i = 0; i < 130; i++) {
			frame[2 + i] = (byte)(i + 1);
		}
		for (int i = 0; i < 132; i++) {
			frame[132] ^= frame[i];
		}
		byte[] cmds = {0x43};
		
		// data[129] is the last data byte, which holds the value 130.
		assertEquals((byte)130, Commands.analizePacket(frame, cmds).data[129]);
		
		//lettura byte per byte, con e senza stato di attesa libero
		Commands.rs = ReceiveStatus.WAIT_CMD;
		boolean found = false;
		// Only the result for the last byte, the checksum, is kept, and that byte is the one that
		// completes the packet.
		for (byte b : frame) {
			found = Commands.analizePacket(b, cmds);
		}
		assertTrue(found);
		assertEquals((byte)130, Commands.packet.data[129]);
		
		// rs is not reset here, so this pass also checks that the parser accepts a new packet
		// right after completing one.
		for (byte b : frame) {
			found = Commands.analizePacket(b, cmds, false);
		}
		assertTrue(found);
	}
	
	@Test
	void closedPortRefusesWrites() {
		Serial.closeConnection();
		
		assertTrue(!Serial.isOpened());
		assertTrue(!Serial.sendWriteVarString("isInUpdate", "1"));
		// getSerialResponse does not look at the port; it returns null after waiting the full 50
		// ms because no matching packet is found.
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
			// saveToFile writes one "name TAB value CRLF" line per variable.
			assertTrue(text.contains("odometer[m]\t12345\r\n"));
			assertTrue(text.contains("maxSpeed\t25\r\n"));
			
			ValuesList vl = new ValuesList();
			// The method returns true only if the final MD5 line matches the lines read before it.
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
			
			Header h = ml.checkForHardware();
			assertNotNull(h);
			assertTrue(ml.checkRules(h));
			
			MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());
			assertNotNull(md);
			
			//la pagina fuori dalla finestra di indirizzi (STR_ADDR) viene saltata
			String image = new String(Files.readAllBytes(Path.of("stubs/server/bin/FW/MRC2_1/micro_XMC4400.bin")), StandardCharsets.ISO_8859_1);
			// ISO_8859_1 maps each byte to one char and back unchanged, so the binary image can be
			// edited as text to insert the STR_ADDR line into its header.
			MicroDescriptor window = new MicroDescriptor(new ByteArrayInputStream(image.replace("</head>", "STR_ADDR\t128\n</head>").getBytes(StandardCharsets.ISO_8859_1)));
			assertEquals(Loader.messageBundle.getString("loader.update.success"), ml.serialUpdateFirmwareBios(window, null));
			assertEquals(Loader.messageBundle.getString("loader.update.success"), ml.serialUpdateFirmwareBios(md, null));
			
			//uscita dal bios come SerialMotorUpdater, con purge dopo ogni invio
			Serial.sendSetJumpFlag((byte)1);
			// purge clears only the receive side, so the command already written still reaches the
			// board while leftover replies are dropped before readVar.
			Serial.purge();
			Thread.sleep(100);
			Serial.sendJumpToApplication();
			Serial.purge();
			Thread.sleep(100);
			
			// The version changes from 4.65.02 to 4.66.00, which shows the uploaded firmware is
			// now running.
			assertEquals("EP3-4.66.00", readVar("FWVer"));
		}
	}
	
	/**
	 * invia i frame di un pacchetto display e attende la risposta del display, come LoaderForm.sendConsoleFrames.
	 */
	static String sendFrames(DisplayPacket dp, byte cmd) {
		for (int j = 0; j < dp.getFrameNumber(); j++) {
			assertTrue(Serial.writeBytes(dp.getFrame(j)));
			// Each frame is acknowledged with "N"; the reply read after the last frame is the
			// packet's result.
			assertEquals("N", new String(Serial.getSerialResponse(cmd, 2000).data).trim());
		}
		return new String(Serial.getSerialResponse(cmd, 2000).data).trim();
	}
	
	@Test
	void displayUpdate() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display")) {
			Serial.openConnection(board.port, 115200);
			
			//come SerialDisplayUpdater: cancellazione, pacchetto 0, pacchetti dati da 512 byte, fine
			byte[] bin = Utils.getInputStreamContent("/bin/FW/DisplayCD/displayV2.bin", true).readAllBytes();
			
			assertTrue(Serial.sendDisplayReboot());
			// The first 0x40 reply gives the page count, then one reply follows for each page,
			// numbered from 0.
			int pages = Integer.parseInt(new String(Serial.getSerialResponse((byte)0x40, 2000).data).trim());
			for (int page = 0; page < pages; page++) {
				assertEquals("" + page, new String(Serial.getSerialResponse((byte)0x40, 2000).data).trim());
			}
			
			assertTrue(Serial.sendDisplayUpdateReady());
			assertEquals("C", new String(Serial.getSerialResponse((byte)0x41, 2000).data).trim());
			assertEquals("6", sendFrames(new DisplayPacket((byte)0x42, Commands.createUploadStartPacket(512, bin.length)), (byte)0x42));
			assertEquals("C", new String(Serial.getSerialResponse((byte)0x42, 2000).data).trim());
			
			// For a 1300-byte image, i runs over 0, 1 and 2; copyOfRange pads the last block with
			// zeros up to 512 bytes.
			for (int i = 0; i * 512 < bin.length; i++) {
				byte[] data = Arrays.copyOfRange(bin, i * 512, i * 512 + 512);
				// Block numbers start at 1 and are sent together with 255 - n, for example 1 and
				// 254.
				byte n = (byte)(i + 1);
				assertEquals("6", sendFrames(new DisplayPacket((byte)0x43, Commands.createUploadRunPacket(data, n, (byte)(255 - n))), (byte)0x43));
			}
			
			//un pacchetto con numero invertito errato viene rifiutato
			assertEquals("N", sendFrames(new DisplayPacket((byte)0x43, Commands.createUploadRunPacket(new byte[512], (byte)9, (byte)9)), (byte)0x43));
			
			assertTrue(Serial.sendDisplayUpdateEOT());
			assertTrue(Serial.sendDisplayUpdateEnd());
			// After EOT and end, the display answers END on command 0x46 and then reports its new
			// firmware version.
			assertEquals("END", new String(Serial.getSerialResponse((byte)0x46, 2000).data).trim());
			assertEquals("2.02.00", readVar("displayFw"));
		}
	}
	
	@Test
	void bleAppThroughAtCommands() throws Exception {
		try (BoardStub board = new BoardStub("mrc2_display")) {
			Serial.openConnection(board.port, 115200);
			
			//come SerialBleAppUpdater: tunnel verso il modulo, riapertura porta, file in righe esadecimali
			assertTrue(Serial.sendWriteVarString("mode_BT", "1"));
			assertTrue(Serial.sendWriteVarString("USB_Trough_BT", "1"));
			Thread.sleep(100);
			Serial.closeConnection();
			// Reopening purges the port and resets both buffer indices, so no reply from before
			// the tunnel is left to be read.
			Serial.openConnection(board.port, 115200);
			
			// Each 100-char line of hex carries 50 bytes of the file.
			String[] lines = Utils.splitString(Hex.byteArrayToHex(Utils.getInputStreamContent("/bin/FW/Ble/ble.uwc", true).readAllBytes()), 100);
			
			assertTrue(Serial.sendBleCommand("at\r\n"));
			// sendBleCommand returns true only for the reply "00", so an unknown command gives
			// false.
			assertFalse(Serial.sendBleCommand("at+unknown\r\n"));
			assertTrue(Serial.sendBleCommand("at&f *\r\n"));
			assertTrue(Serial.sendBleCommand("at+fow \"$autorun$\"\r\n"));
			for (String line : lines) {
				assertTrue(Serial.sendBleCommand("at+fwrh \"" + line + "\"\r\n"));
			}
			assertTrue(Serial.sendBleCommand("at+fcl\r\n"));
			
			assertEquals("1.02.00", readVar("btFwVer"));
		}
	}
}
