package it.sirius.polini.exceptions;

/**
 * ECCEZIONE : problemi sui parametri
 *
 */
public class VarException extends Exception{

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param varName nome parametro
	 */
	public VarException(String varName){
		// String concatenation turns a null name into "Var name: null".
		super("Var name: " + varName);
	}
}
