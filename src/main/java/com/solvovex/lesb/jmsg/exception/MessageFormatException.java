/*
 * Checked exception for a received message in a bad format, built with or without the cause that
 * exposed it.
 */
package com.solvovex.lesb.jmsg.exception;

/**
 * 接收到的消息格式有误；消息确认后丢弃。
 */
public class MessageFormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MessageFormatException(String message)
    {
        super(message);
    }

    public MessageFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
