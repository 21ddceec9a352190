/*
 * Background timer that waits 30 seconds after starting, wakes the news publish thread through
 * NewsPublishThread.getInstance().notifyNewsPublish(), then repeats that wake-up every
 * SENDING_INTERVAL seconds while isRun stays true. One instance comes from getInstance and is
 * started with startPublishScheduled; stopPublishScheduled clears isRun, and the loop ends once
 * its current sleep finishes.
 */
package com.solvovex.dwpublish.publiser;

import org.apache.log4j.Logger;

/**
 * 新闻的发送定时线程类，定时唤醒新闻发送线程
 * 
 * <p>ClassName: PublishScheduledThread </p>
 * <p>Description: 新闻发送定时线程 </p>
 */
public class PublishScheduledThread extends java.lang.Thread{
	public static int SENDING_INTERVAL = 600;   //发送线程运行间隔，单位秒
	private volatile boolean isRun = false;
	public Logger logger = Logger.getLogger(this.getClass());  
	private static PublishScheduledThread publishScheduledThread = null;
	
	//懒汉式
	public static PublishScheduledThread getInstance(){
		if(publishScheduledThread == null)
			publishScheduledThread = new PublishScheduledThread();
		return publishScheduledThread;
	}
	
	/**
	 * <p>Title: startPublishScheduled</p>
	 * <p>Description: 开始发送 </p>
	 */
	public void startPublishScheduled(){
		if(!isRun){
			isRun = true;
			this.start();
		}
	}
	
	/**
	 * <p>Title: stopPublishScheduled</p>
	 * <p>Description: 结束发送 </p>
	 */
	public void stopPublishScheduled(){
		isRun = false;
		synchronized (this) {
			notifyAll();
		}
	}
	
	public void run(){
		//1、等待足够的时间用于线程启动及调度模块设置等
		try{
			logger.debug("新闻发送线程启动后30秒启动发送线程");
			sleep(30000);
		}catch(InterruptedException e){e.printStackTrace();}
		
		//2、激活发送线程
		NewsPublishThread.getInstance().notifyNewsPublish();
		
		// Each round sleeps SENDING_INTERVAL*1000 milliseconds, so the default 600 gives 600000
		// ms, ten minutes between wake-ups.
		while(isRun){
			//线程休眠
			try{sleep(SENDING_INTERVAL*1000);}catch(InterruptedException e){e.printStackTrace();}
			logger.debug("唤醒新闻发送线程");
			NewsPublishThread.getInstance().notifyNewsPublish();
		}
	}

}
