/*
 * Checked exception for a failed JMS connection, built from a message and, optionally, its cause.
 */
package com.solvovex.lesb.jmsg.common;

/**
 * JMS连接出错（获取JMS地址、查找JNDI、建立连接或发送时丢失连接）。
 */
public class JmsConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public JmsConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public JmsConnectionException(String message) {
		super(message);
	}
}
