/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.exception;

/**
 * Checked business refusal raised by service code; not related to AppException.
 */
public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
