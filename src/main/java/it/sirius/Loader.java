package it.sirius;

import it.sirius.ui.LoaderForm;

import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * avvio dell'applicazione.
 * 
 * argomenti: "offline" per leggere i firmware dal classpath, qualsiasi altro nome indica la cartella firmware
 * 
 */
public class Loader {
	/**
	 * loaded once when the class is first used; a missing "messages" bundle makes that first use
	 * fail.
	 */
	public static ResourceBundle messageBundle = ResourceBundle.getBundle("messages");
	public static boolean offline = false;
	public static String folder = "FW";

	/**
	 * arguments are read in order, so with several folder names the last one wins; "offline" can
	 * sit anywhere.
	 */
	public static void main(String[] args) {
		for (String arg : args) {
			if (arg.equals("offline")) {
				offline = true;
			} else {
				folder = arg;
			}
		}
		
		// the form is built on the Swing event thread, not on the main thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new LoaderForm();
			}
		});
	}
}
