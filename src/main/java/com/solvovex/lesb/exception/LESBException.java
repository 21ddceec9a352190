/*
 * Defines a checked exception that pairs a message and cause with an integer code, which defaults
 * to ExceptionCode.defaultCode when none is passed. The cause is kept in a private field as well
 * as in the superclass, so the printStackTrace overrides can print the cause's trace first and
 * then this exception's own.
 */
package com.solvovex.lesb.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class LESBException extends Exception
{
    private static final long serialVersionUID = -2658646306083160013L;

    @Override
	public String toString() {
		// Appends the cause's text directly after the superclass text with no separator; with no
		// cause nothing is appended.
		return super.toString()+(getCause() == null ? "" : getCause());
	}

	private int exceptionCode;
	
	private Throwable cause;


	public LESBException()
	{
        exceptionCode = ExceptionCode.defaultCode;
	}


    public LESBException(int exceptionCode, String msg, Throwable t)
    {
        super(msg,t);
        this.cause = t;
        this.exceptionCode = exceptionCode;
    }




    public LESBException(String message, Throwable cause)
	{
		super(message, cause);
		this.cause=cause;
        exceptionCode = ExceptionCode.defaultCode;
	}

	public LESBException(String message)
	{
		super(message);
        exceptionCode = ExceptionCode.defaultCode;
	}

	public LESBException(Throwable cause)
	{
		super(cause);
		this.cause=cause;
        exceptionCode = ExceptionCode.defaultCode;
	}


	/**
	 * Leaves the private cause null, so the printStackTrace overrides print only this exception's
	 * trace.
	 */
	public LESBException(int exceptionCode,String message)
	{
		super(message);
        this.exceptionCode = exceptionCode;
	}


    public int getExceptionCode()
    {
        return exceptionCode;
    }


    public void setExceptionCode(int exceptionCode)
    {
        this.exceptionCode = exceptionCode;
    }

	@Override
	public void printStackTrace()
	{
		if(this.cause!=null)
		{
			this.cause.printStackTrace();
		}
		super.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s)
	{
		if(this.cause!=null)
		{
			this.cause.printStackTrace(s);
		}
		super.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s)
	{
		if(this.cause!=null)
		{
			this.cause.printStackTrace(s);
		}
		super.printStackTrace(s);
	}
}
