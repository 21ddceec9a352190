/*
 * Runs one background thread that sends buffered outgoing messages each time it is woken. A pass
 * takes every app id from AppIdUtil, loads that id's BufferControl rows, and sends each control's
 * chained messages in batches. Each batch is one transaction: it locks and refreshes the control,
 * sends up to TRANS_ROWS messages or stops at SEND_TIME_OUT, deletes each sent buffer row, moves
 * the control's lastSeqid forward, then updates the control and commits. A notifyMsgSend made
 * before startMsgSend is kept, so the first pass runs right after start.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DateUtil;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.jmsg.common.TimeOutHandler;
import com.solvovex.lesb.jmsg.exception.NoMsgFoundException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 消息发送线程，每次被唤醒后发送发送缓冲表中的消息。<br><br>
 * 
 * 线程逐个应用编号取出其全部控制信息，并按控制信息逐个发送对应的消息；<br>
 * 每个事务在发送TRANS_ROWS条消息或超时后更新控制信息并提交，然后继续发送，
 * 直到该控制信息对应的消息全部发送完毕；<br>
 * 发送出错时回滚事务。
 */
public class MsgSendThread extends Thread {
	static Logger log = Logger.getLogger(MsgSendThread.class);

	// 每个事务最多发送的消息条数
	private static int TRANS_ROWS = 100;
	// 每个事务的发送超时时间，30秒
	private static long SEND_TIME_OUT = 30 * 1000;

	/**
	 * Volatile so that a stopMsgSend from another thread is seen both by the wait loop in run and
	 * by the batch loop in sendAllBufferMsgByControl.
	 */
	private volatile boolean isRun = false;
	// set by notifyMsgSend; a wake that comes during a pass runs one more pass after it
	private boolean notified = false;
	/**
	 * Restarted at the start of each batch transaction, so the 30 second limit counts per batch
	 * and not per pass.
	 */
	private TimeOutHandler timeOutHandler;

	private MsgSendThread() {
		timeOutHandler = new TimeOutHandler(SEND_TIME_OUT);
	}

	/**
	 * 获得消息发送线程实例<br>
	 * 
	 * @return 消息发送线程实例 
	 */
	public static MsgSendThread getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The SingletonHolder holder class creates the single instance on the first getInstance call, and
	 * JVM class initialization makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		private static MsgSendThread instance = new MsgSendThread();
	}

	/**
	 * isRun is set before start() so that run's outer loop does not exit at once; a second call
	 * while isRun is true does nothing.
	 */
	public void startMsgSend() {
		if (isRun == false) {
			isRun = true;
			start();
		}
	}
	/**
	 * Wakes the thread to send the buffered messages. A wake that comes while a pass runs is kept,
	 * and the next pass starts when this one ends.
	 */
	public synchronized void notifyMsgSend() {
		notified = true;
		this.notifyAll();
	}

	/**
	 * The flag is cleared before notifyAll, so the woken thread leaves the inner wait loop. It
	 * still makes one pass, but each control's batch loop sees isRun false and sends nothing, and
	 * then run's outer loop ends.
	 */
	public void stopMsgSend(){
		isRun = false;
		synchronized (this) {
			this.notifyAll();
		}
	}

	public void run() {
		log.debug("启动消息发送线程MsgSendThread");
		while (isRun) {
			try {
				synchronized (this) {
					// There is no timeout, so a pass runs only when other code calls
					// notifyMsgSend or stopMsgSend wakes it.
					while (isRun && !notified)
						this.wait();
					notified = false;
				}
			} catch (InterruptedException e) {
				log.warn("消息发送线程wait出错：" + e.getMessage(), e);
			}
			sendAllAppidBufferMsg();
		}
	}

	/**
	 * Any exception, including one from loading the app id list, is logged and ends the pass; the
	 * thread then waits for the next wake.
	 */
	private void sendAllAppidBufferMsg() {
		try {
			List<String> appidList = AppIdUtil.getAppidList();
			for (String sourceappid : appidList) {
				sendOneAppidMsg(sourceappid);
			}
		} catch (Exception e) {
			log.error("查找并发送未发送消息时出错：" + e.getMessage(), e);
		}
	}

	/**
	 * An error on one control is logged and the next control is still tried. An error while
	 * loading the controls skips this whole app id.
	 */
	public void sendOneAppidMsg(String sourceAppid) {
		try {
			String sourceActualDBID = AppIdUtil.getActrualDBID();
			List<BufferControl> controls = BufferControl.getBufferControls(
					sourceAppid, sourceActualDBID);
			for (int i = 0; i < controls.size(); i++) {
				BufferControl control = controls.get(i);
				try {
					sendAllBufferMsgByControl(control);
				} catch (AppException e) {
					log.error("发送消息【" + control + "】时出错：" + e.getMessage(), e);
				}
			}
		} catch (AppException e) {
			log.error("发送应用编号为【" + sourceAppid + "】的消息时出错：" + e.getMessage(), e);
		}
	}

	/**
	 * Repeats batches until one reports the chain fully sent. If isRun is cleared between batches,
	 * it returns early and the rest of the chain is left for a later pass.
	 */
	private void sendAllBufferMsgByControl(BufferControl control)
			throws AppException {
		while (isRun) {
			boolean sendOver = sendBatBufferMsgByControl(control);
			if (sendOver == true) {
				return;
			}
		}
	}

	/**
	 * Returns false when the batch stopped at TRANS_ROWS or on timeout, so more may remain.
	 * Returns true when the chain's last message has been sent. Throws in every other case.
	 */
	private boolean sendBatBufferMsgByControl(BufferControl control)
			throws AppException {
		Transaction tm = null;
		try {

			tm = TransactionManager.getTransaction();
			// The timer is restarted before begin, so transaction setup time counts toward the 30
			// seconds.
			timeOutHandler.reStart();
			tm.begin();
			// 锁定并刷新控制信息
			control.lockAndRefresh();
			//从lastseqid开始，按序发送控制信息对应的后续消息
			//过程中，记录下当前发送的最后一条消息id，以用来处理完毕后更新控制信息
			for (int i = 0; i < TRANS_ROWS; i++) {
				// The timeout is checked only between messages, so a send that blocks is not cut
				// short.
				if (timeOutHandler.isTimeOut()) {
					break;
				}
				// 获得下一条消息bufferMsg 如果没有则抛异常
				SBufferMsg bm = control.getNextBufferMsg();
				// 向接收方队列发送消息
				bm.sendMsg();
				AppInstanceConfig appInstanceConfig = AppInstanceConfig
						.getInstance();
				if (appInstanceConfig.isSaveMsgNewsHis()) {
					// 配置为保存历史时，将消息记录写入j_sending_msg_his表
					insertFromBufferToHis(bm.getSeqid());
				}
				// 发送成功，删除发送缓冲表中的消息bm
				bm.deleteMsg();
				// Recorded after the delete so that control.update() stores how far the chain got.
				// Example: the control's lastSeqid is A and the chain is A→B→C; this batch sends B
				// then C, leaves lastSeqid at C, and the next lookup for a successor of C ends the
				// chain.
				control.setLastSeqid(bm.getSeqid());
			}
			control.update();
			tm.commitWithoutStart();
			// A batch cut short by the timeout also returns false, so the caller starts another
			// batch.
			return false;
		} catch (NoMsgFoundException e) {// 没找到下一条消息
			try {
				// 更新控制表，提交事务
				control.update();
				if (tm != null) {
					tm.commitWithoutStart();
				}
			} catch (AppException e1) {
				// 事务提交失败时不抛异常，仅回滚
				quietRollback(tm);
			}
			// 已发送到消息链的最后一条消息时，认为发送完毕
			String linkedMsgTailSeqid = TempControl.getLinkedMsgTailSeqid(
					control.getSourceAppid(), control.getSourceActualDBID(),
					control.getTargetAppid(), control.getTargetJgtz());
			if (control.getLastSeqid().equals(linkedMsgTailSeqid)) {
				return true;
			}
			// Thrown from a catch clause, so the catch below does not handle it; it reaches
			// sendOneAppidMsg, which logs it.
			throw new AppException("消息丢失，未找到控制信息【" + control
					+ "】的下一条消息，且当前该消息链的最后一条消息seqid为【"
					+ linkedMsgTailSeqid + "】");
		} catch (Exception e) {
			quietRollback(tm);
			throw new AppException(e.getMessage());
		}
	}
	
	/**
	 * tm is null when getTransaction failed. Rollback errors are only logged at debug, so the
	 * caller's own error is what propagates.
	 */
	private void quietRollback(Transaction tm) {
		if (tm == null) {
			return;
		}
		try {
			tm.rollbackWithoutStart();
		} catch (AppException e1) {
			log.debug("事务回滚出错：" + e1.getMessage(), e1);
		}
	}
	/**
	 * Copies one buffer row into the history table with sendtime set to the database time and
	 * sendresult set to '1', and throws when no buffer row has that seqid.
	 */
	private void insertFromBufferToHis(String seqid) throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwlesb.j_sending_msg_his ");
		sqlstr.append("        (seqid,            sourceappid, sourcejgtz, ");
		sqlstr.append("         sourceactualdbid, targetappid, targetjgtz, ");
		sqlstr.append("         msgtype,          msgabstract, msgcreatetime, ");
		sqlstr.append("         msgcontent,       lastseqid,   sendtime, ");
		sqlstr.append("         sendresult,       failtimes,   lastfailinfo) ");
		sqlstr.append(" select  seqid,            sourceappid, sourcejgtz, ");
		sqlstr.append("         sourceactualdbid, targetappid, targetjgtz, ");
		sqlstr.append("         msgtype,          msgabstract, msgcreatetime, ");
		sqlstr.append("         msgcontent,       lastseqid,   ?, ");
		sqlstr.append("         '1' sendresult,   failtimes,   lastfailinfo ");
		sqlstr.append("   from dwlesb.j_sending_msg_buffer ");
		sqlstr.append("  where seqid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setDateTime(1, DateUtil.getDBDate());
		sql.setString(2, seqid);
		int num = sql.executeUpdate();
		if (num == 0) {
			throw new AppException("未从表buffer中找到消息【" + seqid + "】");
		}
	}
}
