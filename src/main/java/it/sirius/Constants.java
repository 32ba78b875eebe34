package it.sirius;

/**
 * costanti dell'applicazione.
 * 
 */
public class Constants {
	//indirizzo del server firmware, sovrascrivibile con -Dupdater.url=...
	public static final String BASE_URL = System.getProperty("updater.url", "https://updater.ebike-maker.example");
	
	//chiave AES-128 dei file parametri cifrati
	public static final String PARAMETERS_KEY = "Acme#Param$Key16";
}
