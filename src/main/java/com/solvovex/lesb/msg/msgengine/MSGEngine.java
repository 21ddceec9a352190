/*
 * Declares four static call counters and a manager bound to this engine. getMsg2Send and handleMsg
 * return an empty string, setMsgState returns true and putMsg returns false, none of them reading
 * msgstr.
 */
package com.solvovex.lesb.msg.msgengine;

public class MSGEngine {
	
	//各种方法分别调用次数
	public static long TOTALCOUNT_GET = 0;
	public static long TOTALCOUNT_SET = 0;
	public static long TOTALCOUNT_PUT = 0;
	public static long TOTALCOUNT_HANDLE = 0;
	MSGEngineManager engineManager = new MSGEngineManager(this);
	
	public String getMsg2Send(String msgstr) {
		return "";
	}
	
	public synchronized boolean setMsgState(String msgstr) {
		return true;
	}
	
	
	public synchronized boolean putMsg(String msgstr) {
		return false;
	}
	
	
	public synchronized String handleMsg(String msgstr) {
		return "";
	}
	
	public String toString(){
		return "MSGEngine对象:内存对象形态为" + super.toString();
	}

}
