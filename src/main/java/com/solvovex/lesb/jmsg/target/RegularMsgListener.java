/*
 * Takes in a received message and checks that its targetappid and targetjgtz match this
 * application's appid and jgtz. A message addressed elsewhere is written straight to the history
 * table and gets no further handling. A message addressed here is stored in the buffer table in
 * one transaction, together with the handling-control check for its source. After that commit, the
 * message-handling thread is started on the first use, as tracked by LesbConfigListener's flag,
 * and is then woken for this appid.
 */
package com.solvovex.lesb.jmsg.target;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.jmsg.common.MsgListener;
import com.solvovex.lesb.jmsg.exception.DBException;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;
import com.solvovex.lesb.jmsg.exception.RepeatException;
import com.solvovex.lesb.servlet.LesbConfigListener;

import org.apache.log4j.Logger;

/**
 * 接收到消息后，放到接收消息缓存表的消息监听器。<br>
 */
public class RegularMsgListener
{
	private Logger logger = Logger.getLogger(MsgListener.class);

	/**
	 * Both fields are fixed at construction and compared exactly with each message's targetappid
	 * and targetjgtz. They are also passed to the format check and the thread wake-up.
	 */
	private String appid;//本应用的appid
	
	private String jgtz;//本应用的结构体制

	/**
	 * 构造函数
	 * @param appid 本应用缺省的appid
	 * @param jgtz  本应用缺省的jgtz
	 */
	public RegularMsgListener(String appid,String jgtz)
	{
		this.appid = appid;
		this.jgtz  = jgtz;
	}
	
	/**
	 * 接收到综合业务消息后的处理
	 * @param receivingMsg 接收到的消息。<br>
	 *                     必须包含以下字段：<br>
	 *                  sourceseqid                       源消息内码。<br>
     *                  sourceappid                       源系统名称。<br>
     *                  sourcejgtz                        源结构体制。<br>
     *                  sourceactualdbid                  源系统数据库编号。<br>
     *                  targetappid                       目标系统名称。<br>
     *                  targetjgtz                        目标结构体制。<br>
     *                  msgtype                           消息类型。<br>
     *                  msgabstract                       消息摘要。<br>
     *                  msgcreatetime                     消息创建时间。<br>
     *                  msgcontent                        消息内容。<br>
     *                  sourcelastseqid                   源系统对应目标系统最后一笔消息内码。<br>
	 */
	public void onMessage(DataObject receivingMsg) throws DBException, MessageFormatException, RepeatException
	{
		/*
		 * 0.检查消息的TARGETAPPID和TARGETJGTZ是否为本系统。
		 */
		String jsourceappid;//消息源appid
		String jsourceactualdbid;//消息源数据库id
		String jtargetappid;//消息目标appid
		String jtargetjgtz;//消息目标结构体制
		String jlastsourceseqid;//源系统对应目标系统最后一笔消息内码
		// Routing fields are read before any database work, so a getter failure is reported as a
		// MessageFormatException and no transaction is opened.
		try
		{
			jsourceappid = receivingMsg.getString("sourceappid");
			jsourceactualdbid = receivingMsg.getString("sourceactualdbid");
			jtargetappid = receivingMsg.getString("targetappid");
			jtargetjgtz  = receivingMsg.getString("targetjgtz");
			jlastsourceseqid  = receivingMsg.getString("sourcelastseqid");
		}
		catch (AppException e)
		{
			throw new MessageFormatException(e.getMessage(), e);
		}
		// A mismatch on either target field is enough to divert the message.
		if ((!jtargetappid.equals(appid)) || !jtargetjgtz.equals(jgtz))//不是发给本系统的消息，保存到历史表中，不再缓存。
		{
			logger.error("接收到不是发给本系统的消息，将该消息保存到历史表当中！【" + receivingMsg +"】");
			try
			{
				// These three values fill the msgreceivetime, handleresult and lastfailinfo
				// columns that saveMsgToHis binds; "0" marks the message as not handled.
				receivingMsg.put("msgreceivetime",new java.util.Date());
				receivingMsg.put("handleresult", "0");
				receivingMsg.put("lastfailinfo","接收到不是发给本系统的消息");
				moveToHisWithTransManager(receivingMsg);
			}
			catch (Exception e)
			{
				// A failed archive is only logged, so the caller still gets a normal return and
				// the message is dropped.
				logger.debug("保存非本系统消息【" + receivingMsg + "】至历史表出错：" + e.getMessage(), e);
			}
			return;
		}
		Transaction tm = null;
		try
		{
			// The buffer insert and the control-info check share this transaction, so they either
			// both persist or both roll back.
			tm = TransactionManager.getTransaction();
			tm.begin();
			
			//1.检查消息的格式，并转换为缓存表的格式。
			ServerMsgConvert.checkAndReceivingMsgToBufferMsg(receivingMsg,appid,jgtz);
			// The check changes receivingMsg in place by adding msgreceivetime, so the same object
			// already carries every column the buffer insert needs.
			DataObject bufferMsg = receivingMsg;
			//2.保存至消息缓存表
			saveBufferMsg(bufferMsg);
			
			//3.检查并创建消息源头的处理控制状态
			MsgHandleControl.checkAndCreateControlInfo(jsourceappid, jsourceactualdbid,
                                                       jtargetappid, jtargetjgtz, jlastsourceseqid);
			tm.commitWithoutStart();
		}
		catch (AppException ex)
		{
			// tm stays null when getTransaction itself fails, and then there is nothing to roll
			// back.
			if (tm != null)
			{
				try
				{
					tm.rollbackWithoutStart();
				}
				catch (AppException e)
				{
					// A rollback failure is only printed, and the original exception is still
					// rethrown as a DBException.
					e.printStackTrace();
				}
			}
			throw new DBException(ex.getMessage(), ex);
		}
		
		//4.执行消息处理
		try
		{
			// This runs only after the commit, so the thread is woken only once the buffered row
			// is stored. The flag is set only after the start call returns without throwing.
			if(!LesbConfigListener.isRunMsgHandle)
			{
				LesbConfigListener.startJMsgHandleThread();
				LesbConfigListener.isRunMsgHandle = true;
			}
			// Failures here are logged but not rethrown, because the message is already committed
			// to the buffer.
			MsgHandleThread.notifyMsgHandleThread(appid);
		}
		catch (Exception e)
		{
			//事务提交成功后启动消息处理线程出错，记录日志不影响后续操作。
			logger.error("接收到消息后，唤醒处理线程出错：" + e.getMessage(), e);
		}
	}

	//保存消息至历史表。
	private void moveToHisWithTransManager(DataObject receivingMsg) throws DBException
	{
		Transaction tm = null;
		try
		{
			// This uses its own transaction, separate from the buffer path in onMessage.
			tm = TransactionManager.getTransaction();
			tm.begin();
			ServerMsgConvert.saveMsgToHis(receivingMsg);
			tm.commitWithoutStart();
		}
		catch (AppException e)
		{
			try
			{
				if (tm != null)
					tm.rollbackWithoutStart();
			}
			catch (AppException rollbackEx)
			{
				logger.error("保存消息至历史表失败后，回滚事务出错：" + e.getMessage(), rollbackEx);
			}
			// The rollback outcome does not change what the caller sees: the save error is always
			// wrapped in a DBException.
			throw new DBException("保存消息时出错：" + e.getMessage(), e);
		}
	}

	/**
	 * 保存消息至消息缓存表。
	 * @param bufferMsg 消息缓存表对应的DataObject。
	 */
	public void saveBufferMsg(DataObject bufferMsg) throws DBException,RepeatException
	{
		try
		{
			ServerMsgConvert.saveBufferMsg(bufferMsg);
		}
		catch(Exception e)
		{
			// ORA-00001 is Oracle's unique-constraint violation. A row that the buffer table
			// rejects for a key clash is reported as already received rather than as a database
			// fault.
			if(e.getMessage()!=null && e.getMessage().contains("ORA-00001"))
				throw new RepeatException("消息已接收");
			
			throw new DBException("保存消息时出错：" + e.getMessage(), e);
		}
	}
}
