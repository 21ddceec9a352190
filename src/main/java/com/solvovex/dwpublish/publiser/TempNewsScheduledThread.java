package com.solvovex.dwpublish.publiser;

import com.solvovex.lesb.servlet.LesbConfigListener;

import org.apache.log4j.Logger;

/**
 * Wakes PTempNewsToBufferThread 30 s after start, then every SENDING_INTERVAL seconds until
 * stopTempNewsScheduled or LesbConfigListener.isDestroyed ends the loop.
 */
public class TempNewsScheduledThread extends Thread {
	public static int SENDING_INTERVAL = 600;   //发送线程运行间隔，单位秒
	public Logger logger = Logger.getLogger(this.getClass());  
	private volatile boolean isRun = false;
	
	private static TempNewsScheduledThread tempNewsScheduledThread = null;
	
	public static TempNewsScheduledThread getInstance(){
		if(tempNewsScheduledThread == null)
			tempNewsScheduledThread = new TempNewsScheduledThread();
		return tempNewsScheduledThread;
	}
	
	/**
	 * <p>Title: startTempNewsScheduled</p>
	 * <p>Description: 开始发送 </p>
	 */
	public void startTempNewsScheduled(){
		if(!isRun){
			isRun = true;
			this.start();
		}
	}
	
	/**
	 * <p>Title: stopTempNewsScheduled</p>
	 * <p>Description: 结束发送 </p>
	 */
	public void stopTempNewsScheduled(){
		isRun = false;
		synchronized (this) {
			notifyAll();
		}
	}
	
	public void run(){
		
		//1、等待足够的时间用于线程启动及调度模块设置等
		try{
			logger.debug("新闻入列线程启动后30秒启动发送线程");
			sleep(30000);
		}catch(InterruptedException e){e.printStackTrace();}
		
		//2、激活发送线程
		PTempNewsToBufferThread.getInstance().notifyPTempNewsToBuffer();
		
		while(isRun && !LesbConfigListener.isDestroyed){
			//线程休眠
			try{sleep(SENDING_INTERVAL*1000);}catch(InterruptedException e){e.printStackTrace();}
			logger.debug("唤醒新闻入列线程");
			PTempNewsToBufferThread.getInstance().notifyPTempNewsToBuffer();
		}
	}
	
}
