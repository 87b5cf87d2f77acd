/*
 * Checked exception whose message describes a malformed variable reference.
 */
package net.valrivan.wurml.input;

public class MalformedVariableException extends Exception{
	public MalformedVariableException(String message){
		super(message);		
	}
}
