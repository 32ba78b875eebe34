package it.sirius.test;

/**
 * Classe contenente alcune costanti comuni ai test
 * 
 * - DB_PARAMETERS_FILE_PATH: percorso della copia db  
 *
 */
public class Commons {
	
	/**
	 * Shared by the parameter save and load tests. It is public and not final, so it can be
	 * reassigned.
	 */
	public static String DB_PARAMETERS_FILE_PATH = "D:\\java_prg\\PoliniServiceSoftware\\PoliniUpdater\\db_parameters.txt";

}
