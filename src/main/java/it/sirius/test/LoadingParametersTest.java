/*
 * Opens the serial port and writes the parameter file from the shared test path back to the device
 * through SerialDatabaseStringWriter, then closes the port.
 */
package it.sirius.test;

import it.sirius.console.Serial;
import it.sirius.db.SerialDatabaseStringWriter;

import java.io.File;

import javax.swing.JProgressBar;

public class LoadingParametersTest {

	public static void main(String[] args) throws Exception {
		
		System.out.println("open serial connection...");
		
		// open serial connection 
		Serial.openConnection("COM12", 115200);
		
		System.out.println("done");
		System.out.println();
		
		File f = new File(Commons.DB_PARAMETERS_FILE_PATH);
		
		System.out.println("loading parameters...");
		
		// launch parameters downloader
		SerialDatabaseStringWriter worker = new SerialDatabaseStringWriter(f.getAbsolutePath(), null, false);
		// This bar is never added to a window; it only gives the writer a progress target.
		worker.setProgressBar(new JProgressBar());
		// run() is called directly, so it executes on this thread and finishes before the
		// connection is closed.
		worker.run();
		
		System.out.println("done");
		System.out.println();
		System.out.println("closing connection...");
		Serial.closeConnection();
		System.out.println("done");
		
	}

}
