/*
 * Checked exception that only wraps another exception as cause.
 */
package com.solvovex.lesb.jmsg.exception;

public class SendJmsQueueException extends Exception
{

    private static final long serialVersionUID = 1L;

    public SendJmsQueueException(Exception e)
    {
        super(e);
    }
}
