/*
 * Name/value pair for one parameter; both fields are set only in the constructor and have no
 * setters.
 */
package it.sirius.db;

/**
 * coppia nome/valore di un parametro.
 * 
 */
public class Value {
	private String name;
	private String value;
	
	public Value(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
