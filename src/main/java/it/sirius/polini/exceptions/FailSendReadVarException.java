package it.sirius.polini.exceptions;

/**
 * ECCEZIONE : Errore richiesta parametro
 *
 */
public class FailSendReadVarException extends VarException{

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param varName nome parametro
	 */
	public FailSendReadVarException(String varName) {
		// The message becomes "Var name: " plus varName, built by VarException.
		super(varName);
	}
}
