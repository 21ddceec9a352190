/*
 * Declares an unchecked exception with an optional message and cause, so it can be thrown without
 * a throws clause.
 */
package com.solvovex.lesb.exception;

public class IllegalFormatException extends RuntimeException
{
	private static final long serialVersionUID = 1205488787824248054L;

	public IllegalFormatException()
	{
		super();
	}

	public IllegalFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
