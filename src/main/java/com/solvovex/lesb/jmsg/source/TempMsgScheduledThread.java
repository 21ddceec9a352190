/*
 * Wakes STempToBufferThread on a timer so temp messages get moved: once 30 seconds after start,
 * then once after each SENDING_INTERVAL seconds while isRun stays true. startTempMsgScheduled
 * starts the thread only while isRun is false.
 */
package com.solvovex.lesb.jmsg.source;

import org.apache.log4j.Logger;

public class TempMsgScheduledThread  extends Thread
{
	/**
	 * Seconds, multiplied by 1000 before sleep; 600 means a 600000 ms (ten minute) wait between
	 * wakes.
	 */
	public static int SENDING_INTERVAL = 600; // 单位s
	private volatile boolean isRun = false;
	public Logger logger = Logger.getLogger(this.getClass());
	private static TempMsgScheduledThread tempMsgScheduledThread = null;

	public static TempMsgScheduledThread getInstance()
	{
		if(tempMsgScheduledThread == null)
		{
			tempMsgScheduledThread = new TempMsgScheduledThread();
		}
		return tempMsgScheduledThread;
	}

	public void startTempMsgScheduled()
	{
		if (!isRun)
		{
			isRun = true;
			start();
		}
	}

	public void stopTempMsgScheduled()
	{
		isRun = false; // 停止线程，当前休眠结束后退出循环
		synchronized (this)
		{
			notifyAll();
		}
	}

	public void run()
	{
		try
		{
			logger.debug("消息入列线程启动后半分钟发起第一次发送");
			sleep(30 * 1000); //半分钟
		}
		catch (InterruptedException e)
		{
			// An interrupted sleep is only logged; the first wake below is still sent.
			logger.debug(e.getMessage());
		}
		// A wake that comes while STempToBufferThread runs a pass starts one more pass after it.
		STempToBufferThread.getInstance().notifyTempToBuffer();
		while (  isRun)
		{
			try
			{
				sleep(SENDING_INTERVAL * 1000);
			}
			catch (InterruptedException e)
			{
				logger.debug(e.getMessage());
			}
			logger.debug("唤醒消息入列线程");
			STempToBufferThread.getInstance().notifyTempToBuffer();
		}

	}
}
