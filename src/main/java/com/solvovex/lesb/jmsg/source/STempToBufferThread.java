package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * 功能：负责将临时表中的未发送消息，移动到发送表
 * 
 */

public class STempToBufferThread extends Thread
{
	static Logger log = Logger.getLogger(STempToBufferThread.class);
	private static int TRANSFER_MAX_ROW = 1000; // 每次最大移动消息条数
	private volatile boolean isRun = false;
	// set by notifyTempToBuffer; a wake that comes during a pass runs one more pass after it
	private boolean notified = false;

	public static STempToBufferThread getInstance()
	{
		return SingletonHolder.instance;
	}

	public void startTempToBuffer()
	{
		if (!isRun)
		{
			isRun = true;
			start();
		}
	}

	public void stopTempToBuffer()
	{
		isRun = false; // 停止线程
		synchronized (this)
		{
			notifyAll(); // 唤醒线程，线程自动结束
		}
	}

	/**
	 * Wakes the thread to move the temp messages. A wake that comes while a pass runs is kept, and
	 * the next pass starts when this one ends.
	 */
	public synchronized void notifyTempToBuffer()
	{
		notified = true;
		notifyAll();
	}

	private static class SingletonHolder
	{
		private static STempToBufferThread instance = new STempToBufferThread();
	}

	/**
	 * Wakes from notifyTempToBuffer that come before or during a pass start one more full
	 * transfer pass. After a stop, one last pass still runs before the loop sees isRun is false.
	 */
	public void run() // 只负责转移消息内容
	{
		while (isRun)
		{
			try
			{
				synchronized (this)
				{
					while (isRun && !notified)
						wait();
					notified = false;
				}
			}
			catch (InterruptedException e)
			{
				log.warn("Temp消息转移Buffer线程wait出错：" + e.getMessage(), e);
			}
			transferAllAppidMsgTempToBuffer();
		}
	}

	private void transferAllAppidMsgTempToBuffer()
	{
		int rowcount = 0;
		List<String> list = AppIdUtil.getAppidList();
		for (int i = 0; i < list.size(); i++)
		{
			String sourceAppid = list.get(i);
			rowcount += transferOneAppidMsgTempToBuffer(sourceAppid);
		}
		// Counts are summed over all appids, so the send thread is started or woken only when at
		// least one message was moved in this pass.
		if (rowcount > 0)
		{
			if (!LesbConfigListener.isRunMsgSend)
			{
				LesbConfigListener.startJMsgSendThread();
				LesbConfigListener.isRunMsgSend = true;
			}
			MsgSendThread.getInstance().notifyMsgSend();
		}
	}

	private int transferOneAppidMsgTempToBuffer(String sourceAppid)
	{
		int rowcount = 0;
		try
		{
			// The same actual DB id is used for every appid in the pass.
			String sourceActualDBID = AppIdUtil.getActrualDBID();
			List<TempControl> controls = TempControl.getControlList(sourceAppid, sourceActualDBID);
			for (int i = 0; i < controls.size(); i++)
				rowcount += transferMsgByControl(controls.get(i));
		}
		catch (Exception e) // 捕获异常并记录日志，线程继续运行
		{
			log.error("转移应用【" + sourceAppid + "】的temp消息至buffer表时失败：" + e.getMessage(), e);
		}
		return rowcount;
	}

	private int transferMsgByControl(TempControl control)
	{
		Transaction tm = null;
		int rowcount = 0;
		try
		{
			tm = TransactionManager.getTransaction();
			tm.begin();
			// The control row is locked and re-read before anything else. A second mover fails at
			// once and rolls back instead of working from a stale lastseqid.
			control.lockAndRefresh();
			BufferControl.checkOrCreateBufferControl(control.getSourceAppid(), control.getSourceActualDBID(), control.getTargetAppid(), control.getTargetJgtz(), control.getLastseqid()); // 创建相应的buffer控制信息，并初始化为当前控制表的lastseqid

			DataStore tempMsgSeqids = STempMsg.querySomeTempMsgSeqid(control, TRANSFER_MAX_ROW);
			rowcount = tempMsgSeqids.rowCount();
			if (rowcount > 0)
			{
				for (int i = 0; i < tempMsgSeqids.rowCount(); i++)
				{
					String seqid = tempMsgSeqids.getString(i, "seqid");
					// Each insert gets the seqid moved just before it. With stored lastseqid A and
					// temp seqids B, C: B is linked after A, and C after B.
					SBufferMsg.insertFromTempMsg(seqid, control.getLastseqid()); // 将消息从temp表移入buffer表，并传入当前temp控制表的lastseqid
					STempMsg.deleteMsg(seqid);
					control.setLastseqid(seqid);
				}
				control.update(); // 更新控制表中的lastseqid，最后在事务中提交
			}

			// The lock, buffer control, inserts, deletes and lastseqid update commit together, or
			// all roll back together.
			tm.commitWithoutStart();
		}
		catch (Exception e)
		{
			log.error("转移【" + control.toString() + "】的Temp消息至Buffer表失败：" + e.getMessage(), e);
			rowcount = 0; // rolled back: nothing moved
			if (tm != null)
			{
				try
				{
					tm.rollbackWithoutStart();
				}
				catch (AppException e1)
				{
					log.debug("事务回滚出错：" + e1.getMessage(), e1);
				}
			}
		}
		return rowcount;
	}
}
