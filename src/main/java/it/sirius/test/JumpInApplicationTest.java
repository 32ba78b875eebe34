package it.sirius.test;

import it.sirius.console.Serial;

/**
 * Test salto in applicazione
 *
 */
public class JumpInApplicationTest {

	/**
	 * Metodo eseguibile
	 * @param args argomenti passati da riga di comando 
	 */
	public static void main(String[] args) throws Exception{
	
		Serial.openConnection("COM12", 115200);
		
		// Sets the jump flag to 1 before the jump request. Each command is followed by a purge and
		// a 500 ms pause.
		Serial.sendSetJumpFlag((byte)1);
		
		Serial.purge();
		Thread.sleep(500);
		
		Serial.sendJumpToApplication();
		Serial.purge();
		Thread.sleep(500);
		Serial.closeConnection();
	}
}
