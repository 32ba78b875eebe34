/*
 * Checked exception for a parameter request that got no reply, carrying the parameter's name.
 */
package it.sirius.polini.exceptions;

public class NoResponseVarException extends VarException{

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param varName nome parametro
	 */
	public NoResponseVarException(String varName) {
		super(varName);
	}
}
