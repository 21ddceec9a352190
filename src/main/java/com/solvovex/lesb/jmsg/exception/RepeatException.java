/*
 * Checked exception with a message only, for a message that has already been received.
 */
package com.solvovex.lesb.jmsg.exception;

/**
 * 消息已接收过（重复投递）；消息确认后跳过。
 */
public class RepeatException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RepeatException(String message)
    {
        super(message);
    }
}
