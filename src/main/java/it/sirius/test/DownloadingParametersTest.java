/*
 * Opens the serial port, reads the device's parameter database and saves it to the shared test
 * file path, printing a line after each step. If no database comes back, it throws before anything
 * is written.
 */
package it.sirius.test;

import it.sirius.console.Serial;
import it.sirius.db.Database;

import java.io.File;

public class DownloadingParametersTest {

	public static void main(String[] args) throws Exception {
		
		System.out.println("open serial connection...");
		
		// open serial connection 
		Serial.openConnection("COM13", 115200);
		
		System.out.println("done");
		System.out.println();
		System.out.println("Reading database...");
		
		// get bike current database
		Database db = Serial.getDatabase(null);
		
		System.out.println("done");
		
		if(db == null) {
			throw new Exception("impossible to load db");
		}
		
		// The path comes from Commons, which is the same file that LoadingParametersTest reads
		// from.
		File f = new File(Commons.DB_PARAMETERS_FILE_PATH);
			
		System.out.println("writing database to " + f.getAbsolutePath());
		
		// save database to file
		db.saveToFile(f.getAbsolutePath());
		
		System.out.println("done");

		System.out.println();
		System.out.println("closing connection...");
		Serial.closeConnection();
		System.out.println("done");
		
	}

}
