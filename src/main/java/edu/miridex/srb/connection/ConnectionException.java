/*
 * Unchecked exception for connection failures, built from a message or a wrapped cause.
 */
package edu.miridex.srb.connection;

public class ConnectionException extends RuntimeException {

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
