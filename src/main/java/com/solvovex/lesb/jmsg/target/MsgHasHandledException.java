/*
 * Checked exception with only a message text, for a message already present in the target.
 */
package com.solvovex.lesb.jmsg.target;

/**
 * 目标系统中消息已存在。
 * */
public class MsgHasHandledException extends Exception {
	private static final long serialVersionUID = 1L;
	public MsgHasHandledException(String string) {
		super(string);
	}
	
	
}
