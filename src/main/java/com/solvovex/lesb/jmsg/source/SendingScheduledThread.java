/*
 * Wakes MsgSendThread on a timer: once 30 seconds after the thread starts, then once after each
 * SENDING_INTERVAL seconds. startMsgSendScheduled starts the thread only while isRun is false, and
 * stopMsgSendScheduled clears isRun so the loop leaves at its next check after a sleep.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.lesb.servlet.LesbConfigListener;

import org.apache.log4j.Logger;

/**
 * 定时通知消息发送线程,每十分钟执行一次
 */
public class SendingScheduledThread extends Thread
{
	/**
	 * Seconds, multiplied by 1000 before sleep; the default 600 gives a 600000 ms (ten minute)
	 * wait.
	 */
	public static int SENDING_INTERVAL = 600; // 单位s
	private volatile boolean isRun = false;
	public Logger logger = Logger.getLogger(this.getClass());
	private static SendingScheduledThread sendingScheduledThread = null;

	public static SendingScheduledThread getInstance()
	{
		if (sendingScheduledThread == null)
		{
			sendingScheduledThread = new SendingScheduledThread();
		}
		return sendingScheduledThread;
	}

	public void startMsgSendScheduled()
	{
		if (!isRun)
		{
			isRun = true;
			start();
		}
	}

	public void stopMsgSendScheduled()
	{
		isRun = false;
		synchronized (this)
		{
			notifyAll();
		}
	}

	/**
	 * 启动半分钟后先通知一次消息发送线程，使buffer表中已有的数据能及时发送，之后按间隔定时通知，直到服务销毁
	 */
	public void run()
	{
		try
		{
			logger.debug("消息发送线程启动后半分钟发起第一次发送");
			// If this sleep is interrupted the trace is printed and the first notify still happens
			// at once.
			sleep(30 * 1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		MsgSendThread.getInstance().notifyMsgSend();
		// The loop ends on stopMsgSendScheduled or LesbConfigListener.isDestroyed.
		while (isRun && !LesbConfigListener.isDestroyed)
		{
			try
			{
				sleep(SENDING_INTERVAL * 1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			logger.debug("唤醒消息发送线程");
			MsgSendThread.getInstance().notifyMsgSend();
		}

	}
}
