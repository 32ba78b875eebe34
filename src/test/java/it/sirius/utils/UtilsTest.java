package it.sirius.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilsTest {
	
	@TempDir
	Path tmp;
	
	@Test
	void cleanVersion() {
		// Surrounding spaces are trimmed and the dots are dropped, so " 4.65.02 " gives 46502 and
		// four groups give 1000000; text with letters, empty text and null all give -1.
		assertEquals(46502, Utils.cleanVersion(" 4.65.02 "));
		assertEquals(1000000, Utils.cleanVersion("1.00.00.00"));
		assertEquals(-1, Utils.cleanVersion("EP3-4.65.02"));
		assertEquals(-1, Utils.cleanVersion(""));
		assertEquals(-1, Utils.cleanVersion(null));
	}
	
	@Test
	void crcAsUploadPacketUsesIt() {
		// With initial value 0, the CCITT CRC of "123456789" is the standard check value 0x31C3,
		// returned high byte first.
		byte[] crc = new Crc16Ccitt((short)0).computeChecksumBytes("123456789".getBytes());
		assertArrayEquals(new byte[]{(byte)0x31, (byte)0xC3}, crc);
	}
	
	@Test
	void offlineContentFromClasspath() {
		// The offline path reads a resource from the classpath; a missing resource or a null path
		// gives null instead of an exception.
		assertEquals("4.66.00", Utils.getMotorVersion("/bin/FW/MRC2_1/config.properties", true));
		assertNull(Utils.getMotorVersion("/bin/FW/MRC9_9/config.properties", true));
		assertNull(Utils.getInputStreamContent(null, true));
	}
	
	@Test
	void onlineContentFromServer() throws Exception {
		//server firmware sostituito sull'indirizzo di updater.url (pom.xml)
		Process server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", "stubs/server", "18765").start();
		
		try {
			// Polls for up to about 5 seconds (50 tries, 100 ms apart) until the server accepts a
			// socket.
			for (int i = 0; i < 50; i++) {
				try (Socket s = new Socket("127.0.0.1", 18765)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			
			assertTrue(Utils.checkInternetConnection());
			assertEquals("4.66.00", Utils.getMotorVersion("/bin/FW/MRC2_1/config.properties", false));
			assertNull(Utils.getInputStreamContent("/bin/FW/MRC9_9/config.properties", false));
		} finally {
			// Runs even if an assertion fails, so the Python process never outlives the test;
			// waitFor ensures the port is closed before the no-server checks below.
			server.destroy();
			server.waitFor();
		}
		
		// With the server gone, the connection check fails and getMotorVersion gives null.
		assertFalse(Utils.checkInternetConnection());
		assertNull(Utils.getMotorVersion("/bin/FW/MRC2_1/config.properties", false));
	}
	
	@Test
	void bleCoreUpdaterThroughCmd() throws Exception {
		//come SerialBleCoreUpdater: programma e firmware copiati in una cartella, percorsi in stile Windows
		Files.copy(Path.of("stubs/server/bin/FW/Ble/bleCoreUpdater.exe"), tmp.resolve("bleCoreUpdater.exe"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("stubs/server/bin/FW/Ble/bleCore.uwf"), tmp.resolve("bleCore.uwf"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(tmp.resolve("empty.uwf"), "");
		
		// Paths use Windows backslashes and go through the stub cmd.exe with /c, in the same form
		// the updater command uses.
		String cmd = new File("stubs/bin/cmd.exe").getAbsolutePath();
		String s = tmp.toString();
		
		// The real firmware file gives exit code 0, the empty .uwf gives 1, and a program that
		// cannot be started gives -1.
		assertEquals(0, Utils.executeProcessWindows(new String[]{cmd, "/c", s + "\\bleCoreUpdater.exe", "TGT=BL65X", "UWF=" + s + "\\bleCore.uwf", "COM=12", "ACCEPT", "AUTOMODE", "AUTOEXIT"}));
		assertEquals(1, Utils.executeProcessWindows(new String[]{cmd, "/c", s + "\\bleCoreUpdater.exe", "TGT=BL65X", "UWF=" + s + "\\empty.uwf", "COM=12", "ACCEPT", "AUTOMODE", "AUTOEXIT"}));
		assertEquals(-1, Utils.executeProcessWindows(new String[]{s + "/no-such-program"}));
	}
}
