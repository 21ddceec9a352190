/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.exception;

/**
 * Checked error of the framework (database, XML, reflection). getErrorCode is 0 unless a service
 * sets a code with AppException(int, String); ServiceAdapter passes a positive code on.
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode = 0;

	public AppException(String message) {
		super(message);
	}

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppException(Throwable cause) {
		super(cause);
	}

	public AppException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
