/*
 * Extends JmsConnectionException, so any handler for that type also catches this one; both
 * constructors only forward the message and cause.
 */
package com.solvovex.lesb.jmsg.common;

public class InitJmsUrlException extends JmsConnectionException {

	private static final long serialVersionUID = 1L;

	public InitJmsUrlException(String message, Throwable cause) {
		super(message, cause);

	}

	public InitJmsUrlException(String message) {
		super(message);

	}
}
