/*
 * Checked exception with a fixed "Checksum Exception" message, declared by MicroDescriptor.
 */
package it.sirius.hardware;

public class CheckSumException extends Exception {
	private final static long serialVersionUID = 6437376723702414150L;
	
	public CheckSumException() {
		
		super("Checksum Exception");
	}
}
