/*
 * Unchecked exception, so callers need no throws clause; carries a message or a cause.
 */
package jaltaria.model.exceptions;

public class InterfaceException extends RuntimeException {
	
	public InterfaceException() {
		super();
	}
	
	public InterfaceException(String s){
		super(s);
	}

	/**
	 * Keeps e as the cause; the message becomes e's toString, or null when e is null.
	 */
	public InterfaceException(Exception e){
		super(e);
	}
}
