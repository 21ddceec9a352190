/*
 * Runs a single background thread that moves news from the temp table to the buffer table each
 * time it is woken. Each pass visits every app id from AppIdUtil, and for each of that app's
 * TempNewsControl records it locks the control and ensures the buffer control row. It then moves
 * up to TRANSFER_MAX_ROW of the oldest temp rows in one transaction, deleting each row after
 * copying it and advancing the control's lastseqid. If any row moved, the pass starts the news
 * send thread once and wakes NewsPublishThread; start, stop and wake-ups all go through the
 * singleton from getInstance.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 将temp中的新闻转移到Buffer
 * <ol>
 * <li>检查并创建每个publisher和publisheractualdbid组合对应的bc记录。如果已经存在就不检查了。</li>
 * <li>查询temp表中最早的一批seqid新闻，并加入buffer表。</li>
 * <li>删除上面已经加入buffer表的temp新闻</li>
 * </ol>
 * 
 */
public class PTempNewsToBufferThread extends Thread {
	static Logger log = Logger.getLogger(PTempNewsToBufferThread.class);
	/**
	 * Batch size for each control in each pass; rows beyond it stay in the temp table until a
	 * later pass.
	 */
	private static int TRANSFER_MAX_ROW = 2000;
	private volatile boolean isRun = false;
	// set by notifyPTempNewsToBuffer; a wake that comes during a pass runs one more pass after it
	private boolean notified = false;

	private PTempNewsToBufferThread() {

	}

	public void startPTempNewsToBuffer() {
		if (isRun)
			return;
		// isRun is set before start so the loop in run does not exit at once, and a second call
		// returns early instead of starting the thread again.
		isRun = true;
		this.start();
	}

	public void stopPTempNewsToBuffer() {
		// Clearing isRun and then waking the wait ends the loop: the wait returns, one last pass
		// runs, and the loop then exits.
		isRun = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Wakes the thread to move the temp news. A wake that comes while a pass runs is kept, and the
	 * next pass starts when this one ends.
	 */
	public synchronized void notifyPTempNewsToBuffer() {
		notified = true;
		notifyAll();
	}

	public static PTempNewsToBufferThread getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		/**
		 * Created the first time getInstance is called, when the holder class is initialized.
		 */
		private static PTempNewsToBufferThread instance = new PTempNewsToBufferThread();
	}

	@Override
	public void run() {
		// Each pass first waits for a wake, so nothing moves until another thread wakes this
		// one. An interrupt is logged and the pass still runs.
		while (isRun) {
			try {
				synchronized (this) {
					while (isRun && !notified)
						this.wait();
					// The flag is cleared under the lock, so a wake-up that arrives during the
					// pass sets it again and is not lost.
					notified = false;
				}
			} catch (InterruptedException e) {
				log.warn("Temp新闻转移Buffer线程wait出错：" + e.getMessage(), e);
			}
			transferAllAPPidTempNews();
		}
	}

	private void transferAllAPPidTempNews() {
		List<String> list = AppIdUtil.getAppidList();
		int rowcount = 0;
		for (int i = 0; i < list.size(); i++) {
			String publisherid = list.get(i);
			// A failing app adds only the rows counted before its failure and does not stop the
			// other apps.
			rowcount += transferOneAppidTempNews(publisherid);
		}
		if (rowcount > 0) {
			// This shared flag makes sure the send thread is started only once.
			if (!LesbConfigListener.isRunNewsPublish) {
				LesbConfigListener.startJNewsSendThread();
				LesbConfigListener.isRunNewsPublish = true;
			}
			NewsPublishThread.getInstance().notifyNewsPublish();
		}
	}

	private int transferOneAppidTempNews(String publisherid) {
		int rowcount = 0;
		try {
			String publisherActualDBID = AppIdUtil.getActrualDBID();
			List<TempNewsControl> controls = TempNewsControl.getControlList(
					publisherid, publisherActualDBID);
			for (int i = 0; i < controls.size(); i++) {
				rowcount += transferNewsByControl(controls.get(i));
			}
		} catch (Exception e) {
			log.error("转移应用【" + publisherid + "】的temp新闻至buffer表时失败："
					+ e.getMessage(), e);
		}
		return rowcount;
	}

	/**
	 * 在一个事务中insert新闻至buffer表，成功后删除temp新闻；失败则回滚。
	 * 
	 * @param control
	 * @return 当前转移的新闻条数
	 */
	private int transferNewsByControl(TempNewsControl control) {
		Transaction tm = null;
		int rowcount = 0;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			// The control is locked and refreshed before any seqid is read, so the batch starts
			// from its stored lastseqid.
			control.lockAndRefresh();
			// Seeds a missing buffer control row with the temp control's current lastseqid; an
			// existing row is left untouched.
			PBufferNewsControl.checkOrCreateBufferControl(control
					.getPublisherid(), control.getPublisheractualdbid(),
					control.getLastseqid());
			DataStore tempNewsSeqids = PTempNews.querySomeTempNewsSeqid(
					control.getPublisherid(), control
							.getPublisheractualdbid(), TRANSFER_MAX_ROW);
			rowcount = tempNewsSeqids.rowCount();
			if (rowcount > 0) {
				for (int i = 0; i < tempNewsSeqids.rowCount(); i++) {
					String seqid = tempNewsSeqids.getString(i, "seqid");
					// Example: with the control at "100" and temp seqids "101" and "102", buffer
					// row 101 gets lastseqid 100, row 102 gets 101, and the control ends at 102.
					PTempNews.insertFromTempNews(seqid, control
							.getLastseqid());
					PTempNews.deleteNews(seqid);
					control.setLastseqid(seqid);
				}
				// The control's new position is written only after the whole batch has moved,
				// inside the same transaction.
				control.update();
			}
			tm.commitWithoutStart();
		} catch (Exception e) {
			log.error("转移【" + control.toString() + "】的Temp消息至Buffer表失败："
					+ e.getMessage(), e);
			quietRollback(tm);
			// The rollback undoes every copy and delete in the batch, so the method reports zero
			// rows.
			rowcount = 0;
		}
		return rowcount;
	}

	/**
	 * A failed rollback is only logged at debug level, so the original error remains the one
	 * reported.
	 */
	private void quietRollback(Transaction tm) {
		if (tm == null)
			return;
		try {
			tm.rollbackWithoutStart();
		} catch (AppException e1) {
			log.debug("事务回滚出错：" + e1.getMessage(), e1);
		}
	}

}
