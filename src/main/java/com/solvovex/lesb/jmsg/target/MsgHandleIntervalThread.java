/*
 * Wakes every application's message handling thread on a timer, so buffered messages are picked up
 * even without an incoming notify. run waits 30 seconds, notifies each appid from
 * AppIdUtil.getAppidList, then repeats the notify every HANDLE_INTERVAL seconds while isRun holds.
 */
package com.solvovex.lesb.jmsg.target;

import com.solvovex.lesb.jmsg.common.AppIdUtil;

import org.apache.log4j.Logger;

public class MsgHandleIntervalThread extends Thread {
	/**
	 * Seconds between wake-ups, read before each sleep; 600 gives ten minutes.
	 */
	public static int HANDLE_INTERVAL = 600; // second
	public Logger logger = Logger.getLogger(this.getClass());
	
	private volatile boolean isRun = false;
	private static MsgHandleIntervalThread msgHandleIntervalThread = null;
	
	public static MsgHandleIntervalThread getInstance(){
		if(msgHandleIntervalThread == null){
			msgHandleIntervalThread = new MsgHandleIntervalThread();
		}
		return msgHandleIntervalThread;
	}
	public void startMsgHandleInterval(){
		if(!isRun){
			isRun = true;
			start();
		}
	}
	
	public synchronized void stopMsgHandleInterval(){
		isRun = false;
		notifyAll();
	}
	
	@Override
	public void run(){
		try {
			logger.debug("消息处理线程启动后30秒发起处理线程");
			sleep(1000*30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//启动后发起处理线程
		for (String appid : AppIdUtil.getAppidList()) {
			MsgHandleThread.notifyMsgHandleThread(appid);
		}

		while(isRun){
			try {
				sleep(HANDLE_INTERVAL*1000);
			} catch (InterruptedException e) {
				logger.debug(e);
			}
			logger.debug("唤醒消息处理线程");
			for (String appid : AppIdUtil.getAppidList()) {
				MsgHandleThread.notifyMsgHandleThread(appid);
			}
		}
	}
}
