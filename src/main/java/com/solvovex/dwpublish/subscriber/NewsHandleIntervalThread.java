/*
 * Runs one background thread that wakes the news handling thread of every appid from
 * AppIdUtil.getAppidList through NewsHandleThread.notifyNewsHandleThread, first 30 seconds after
 * start and then every handleInterval seconds.
 */
package com.solvovex.dwpublish.subscriber;

import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.servlet.LesbConfigListener;

import org.apache.log4j.Logger;

public class NewsHandleIntervalThread extends Thread {
	public static int handleInterval = 600; //每隔10分钟处理一次新闻。

	//启动控制参数，判断该线程是否启动
	private volatile boolean isRun = false;

	public static NewsHandleIntervalThread newsHandleIntervalThread = null;
	public Logger logger = Logger.getLogger(this.getClass());

	/**
	 * 得到唯一的一个对象实例。
	 * @return
	 */
	public static NewsHandleIntervalThread getInstance(){
		if(newsHandleIntervalThread == null){
			newsHandleIntervalThread = new NewsHandleIntervalThread();
		}
		return newsHandleIntervalThread;
	}
	
	//启动处理新闻
	public void startNewsHandleInterval(){
		// isRun keeps a second call from starting the thread again while it is running.
		if(!isRun){
			isRun = true;
			this.start();
		}
	}
	
	//停止处理新闻
	public synchronized void stopNewsHandleInterval(){
		isRun = false;
		notifyAll();
	}
	
	@Override
	public void run() {
		//在启动时，等待30秒后再启动。
		try {
			logger.debug("新闻处理线程启动后30秒启动处理线程");
			sleep(30000);
		} catch (InterruptedException e) {e.printStackTrace();}
		
		//新闻处理线程启动后，唤醒处理新闻的线程
		for(String appid : AppIdUtil.getAppidList()){
			NewsHandleThread.notifyNewsHandleThread(appid);
		}
		
		// The loop ends through stopNewsHandleInterval or LesbConfigListener.isDestroyed.
		while(isRun && !LesbConfigListener.isDestroyed){
			try {
				// handleInterval is in seconds and is read again on each pass, e.g. 600 gives a
				// 600000 ms sleep.
				sleep(handleInterval*1000);
			} catch (InterruptedException e) {e.printStackTrace();}
			
			logger.debug("唤醒新闻处理线程");
			//唤醒处理新闻的线程
			for(String appid : AppIdUtil.getAppidList()){
				NewsHandleThread.notifyNewsHandleThread(appid);
			}
		}
		
	}
	
	
}
