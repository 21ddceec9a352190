/*
 * Checked exception for a database failure after a message arrives, always built from a message
 * and its cause.
 */
package com.solvovex.lesb.jmsg.exception;

/**
 * 接收消息后进行数据库操作时出错；消息不确认，暂停接收后重连。
 */
public class DBException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DBException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
