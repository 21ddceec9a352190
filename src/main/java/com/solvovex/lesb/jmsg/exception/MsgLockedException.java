/*
 * Checked exception that only carries a message and a cause.
 */
package com.solvovex.lesb.jmsg.exception;

public class MsgLockedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MsgLockedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
