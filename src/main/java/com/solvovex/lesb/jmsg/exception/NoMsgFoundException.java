/*
 * Checked exception that carries only a message.
 */
package com.solvovex.lesb.jmsg.exception;

public class NoMsgFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoMsgFoundException(String msg)
    {
        super(msg);
    }
}
