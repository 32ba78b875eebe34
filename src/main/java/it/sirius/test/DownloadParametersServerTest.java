package it.sirius.test;

/**
 * Test download parametri server
 *
 */
public class DownloadParametersServerTest {
	
	/**
	 * Metodo eseguibile
	 * @param args argomenti passati da riga di comando 
	 */
	public static void main(String[] args) {
	}
}
