/*
 * Receives an incoming news message as a DataObject and stores it for later handling. A message
 * whose subscriberid or subscriberjgtz differs from the appid and jgtz given at construction is
 * written to the history table with handleresult 0 and is not buffered. A matching message is
 * checked, inserted into the buffer table and has its handle-control info ensured, all in one
 * transaction. Only after that commit does the listener start the handle thread if needed and wake
 * it for this appid.
 */
package com.solvovex.dwpublish.subscriber;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.jmsg.common.MsgListener;
import com.solvovex.lesb.jmsg.exception.DBException;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;
import com.solvovex.lesb.jmsg.exception.RepeatException;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 消息侦听器主要负责接收新发来的JMSG消息，并将其保存到消息缓存表中，消息侦听器被控制其侦听的消息<jgtz,appid>
 * <p>ClassName: JNewsListener </p>
 * <p>Description: 消息侦听器 </p>
 */
public class JNewsListener {
	/**
	 * Logs under the MsgListener category, not under this class.
	 */
	private Logger logger = Logger.getLogger(MsgListener.class);
	private String appid;
	private String jgtz;
	
	public JNewsListener(String appid, String jgtz) {
		super();
		this.appid = appid;
		this.jgtz = jgtz;
	}

	public void onMessage(DataObject receivingNews) throws DBException, MessageFormatException, RepeatException{
		//读取消息中的控制字段，缺失时抛出格式异常
		String npublisherid, npublisheractualdbid, nsubscriberid, nsubscriberjgtz, nlastsourceseqid;
		try {
			npublisherid = receivingNews.getString("publisherid");
			npublisheractualdbid = receivingNews.getString("publisheractualdbid");
			nsubscriberid = receivingNews.getString("subscriberid");
			nsubscriberjgtz = receivingNews.getString("subscriberjgtz");
			nlastsourceseqid = receivingNews.getString("publishlastseqid");
		} catch (AppException e1) {
			// A missing control field ends processing here, before any transaction opens, so
			// nothing is stored.
			throw new MessageFormatException(e1.getMessage(),e1);
		}
		
		//接收到不是发给本系统的新闻，保存到历史表中
		if( !nsubscriberid.equals(appid) || !nsubscriberjgtz.equals(jgtz)){
			logger.error("接收到不是发给本系统的新闻，将该新闻保存到历史表当中！【" + receivingNews + "】");
			// Saved in its own transaction. A failure here is only logged; the news is never
			// buffered or handled here.
			try {
				receivingNews.put("accepttime", new Date());
				receivingNews.put("handleresult", "0");
				receivingNews.put("lastfailinfo", "接收到不是发给本系统的新闻");
				moveToHisWithTransManager(receivingNews);
			} catch (Exception e) {
				logger.debug("保存非本系统新闻【" + receivingNews + "】至历史表出错：" + e.getMessage(),e);
			}
			return;
		}
		
		//转换及保存消息，加一个事务
		Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			//检查并转换消息格式
			NewsConvert.checkAndReceivingMsgToBufferMsg(receivingNews, appid, jgtz); 
			//将消息保存到缓存数据表当中
			saveBufferMsg(receivingNews);
			//检查消息处理进度控制信息是否存在，若不存在则创建之
			NewsHandleControl.checkAndCreateControlInfo(npublisherid, npublisheractualdbid, nsubscriberid, nsubscriberjgtz, nlastsourceseqid);
			tm.commitWithoutStart();
		} catch (AppException e1) {
			// tm is still null only when getTransaction itself failed. A rollback error is
			// printed, and the original error is rethrown as DBException.
			if( tm != null){
				try {
					tm.rollbackWithoutStart();
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
			throw new DBException(e1.getMessage(),e1);
		}
		
		//唤醒处理线程
		try {
			// The flag is set only after startJNewsHandleThread returns, so if that call fails the
			// flag stays false and the next message tries again. Errors here are logged, not
			// thrown, because the news is already committed.
			if(!LesbConfigListener.isRunNewsHandle){
				LesbConfigListener.startJNewsHandleThread();
				LesbConfigListener.isRunNewsHandle = true;
			}
			NewsHandleThread.notifyNewsHandleThread(appid);
		} catch (Exception e) {
			logger.error("接收到新闻后，唤醒新闻处理线程出错：" + e.getMessage(), e);
		}
		
	}

	/**
	 * Runs in its own transaction, separate from the buffering one. It tries a rollback, then
	 * turns any AppException into DBException.
	 */
	private void moveToHisWithTransManager(DataObject receivingNews) throws DBException {
		Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			NewsConvert.saveNewsToHis(receivingNews);
			tm.commitWithoutStart();
		} catch (AppException e) {			
			try {
				if (tm != null)
					tm.rollbackWithoutStart();
			} catch (AppException e1) {
				logger.error("保存新闻至历史表失败后，回滚事务出错：" + e.getMessage(),e1);
			}
			throw new DBException("保存新闻时出错：" + e.getMessage(), e);
		}
	}
	
	/**
	 * <p>Title: saveBufferMsg</p>
	 * <p>Description: 保存消息到缓存表，重复的消息抛出RepeatException</p>
	 * @param bufferNews
	 * @throws DBException
	 * @throws RepeatException
	 */
	private void saveBufferMsg(DataObject bufferNews)
			throws DBException, RepeatException {
		try{
			NewsConvert.saveBufferMsg(bufferNews);
		}catch(Exception e){
			// ORA-00001 is Oracle's unique-constraint error, so a message already in the buffer
			// table becomes RepeatException. A null message or any other error becomes
			// DBException.
			if( e.getMessage() != null && e.getMessage().contains("ORA-00001"))
				throw new RepeatException("新闻已接收");
			else
				throw new DBException("保存新闻时出错：" + e.getMessage(),e);
		}
	}
}
