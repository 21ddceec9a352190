/*
 * Runs one thread per target application to handle the buffered instant messages sent to it.
 * Threads live in the static msgHandThreadMap; addMsgHandleThread starts them and
 * notifyMsgHandleThread wakes them by setting notified under the thread's own monitor. Each wake
 * runs a pass over the target's control rows and handles each row's messages one per transaction:
 * lock the control row, lock the next buffered message, call the configured handler through MIO,
 * update the control row, optionally copy to history and delete the buffer row. A failure rolls
 * that transaction back and records the failure on the buffer row in a second transaction.
 */
package com.solvovex.lesb.jmsg.target;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.jmsg.exception.NoMsgFoundException;
import com.solvovex.lesb.workFlow.MIO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

// 一个应用编号为targetAppid的消息处理线程，处理所有发给该应用的即时消息。
public class MsgHandleThread extends Thread {
	private static Logger log = Logger.getLogger(MsgHandleThread.class);
	
	/**
	 * One thread per appid. Every static method that touches the map is synchronized, so the class
	 * monitor guards it.
	 */
	private static Map<String, MsgHandleThread> msgHandThreadMap = new HashMap<String, MsgHandleThread>();
	
	private volatile boolean isRun = false;
	// set by notifyMsgHandleThread; a wake that comes during a pass runs one more pass after it
	private boolean notified = false;
	private String appId;
	
	private MsgHandleThread(String Appid){
		this.appId = Appid;
	}
	
	public void startMsgHandle(){
		if(!isRun){
			isRun = true;
			start();
		}
	}
	
	public synchronized void stopMsgHandle(){
		isRun = false;
		notifyAll();
	}
	
	/**
	 * A second add for the same appid does nothing, so the map keeps the first thread.
	 */
	public synchronized static void addMsgHandleThread(String appid){
		if(!msgHandThreadMap.containsKey(appid)){
			MsgHandleThread mht = new MsgHandleThread(appid);
			msgHandThreadMap.put(appid, mht);
			mht.startMsgHandle();
		}
	}
	
	public synchronized static void removeMsgHandleThread(String appid){
		msgHandThreadMap.get(appid).stopMsgHandle();
		msgHandThreadMap.remove(appid);
	}
	
	/**
	 * A notify sent while the thread is handling messages is kept, and one more pass runs after
	 * the current one.
	 */
	public synchronized static void notifyMsgHandleThread(String appid) throws IllegalMonitorStateException {
		if(msgHandThreadMap.containsKey(appid)){
			// The flag is set and notifyAll called while holding the same monitor that run waits
			// on. A wake therefore cannot slip between run's check of notified and its wait.
			synchronized (msgHandThreadMap.get(appid)) {
				msgHandThreadMap.get(appid).notified = true;
				msgHandThreadMap.get(appid).notifyAll();
			}
		} else {
			log.warn("未找到处理应用【"+appid+"】的待处理消息的线程");
		}
	}
	
	@Override
	public void run(){
		while(isRun){
			try {
				synchronized (this) {
					// Waits until notified or stopped. After a stop wakes it, one more pass still
					// runs before the outer loop checks isRun.
					while(isRun && !notified){
						wait();
					}
					notified = false;
				}
			} catch (InterruptedException e) {
				log.error("即时消息处理线程wait出错："+e.getMessage(),e);
			}
			
			// Also runs after an interrupted wait, since that catch only logs.
			handleTargetAppidRTMsg(appId);
		}
	}

	/**
	 * An error while reading the control rows is logged and ends this pass. handleTargetAppidJMsg
	 * catches its own errors, so one row's failure does not stop the other rows.
	 */
	private void handleTargetAppidRTMsg(String targetAppid) {
		try {
			//循环处理消息控制表里指定应用编号的消息
			DataStore queuecontrols = MsgHandleControl.queryControlInfo(targetAppid);
			for (int i = 0; i < queuecontrols.rowCount(); i++) {
				DataObject control = queuecontrols.getRow(i);
				handleTargetAppidJMsg(control);
			}
		}catch (Exception e) {
			log.error("处理应用编号为【"+targetAppid+"】的消息时出错："+e.getMessage(),e);
		}
	}

	private void handleTargetAppidJMsg(DataObject control) {
		// Handles one message per transaction until no next message is found or an error occurs.
		// Either way, this control row waits for the next pass.
		while (true) {
			DataObject bm = null;
			Transaction tm = null;
			try {
				tm = TransactionManager.getTransaction();
				tm.begin();
				//每个事务只处理一条消息：锁定控制信息，取出并锁定下一条缓冲消息
				DataObject cvds = MsgHandleControl.getAndLockControl(control);
				bm = ServerMsgConvert.getAndLockNextBufferMsg(cvds);
				handleOneMsg(bm);
				
				//标记处理结果，更新控制表，按配置备份到历史表后删除缓冲消息
				toHisMsg(bm);
				// The new lastsourceseqid is written in the same transaction that deletes the
				// buffer row, so a rollback leaves both unchanged.
				MsgHandleControl.updateControlInfo(bm);
				AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
				// toHisMsg has already run, so bm carries msghandletime and handleresult at this
				// point.
				if (appInstanceConfig.isSaveMsgNewsHis()) {
					ServerMsgConvert.insertHisFromBuffer(bm);
				}
				ServerMsgConvert.deleteBufferMsg(bm);
				tm.commitWithoutStart();
			} catch (NoMsgFoundException e) {
				String errtext = "处理【"+control+"】的消息时，未能查询到该消息，该消息可能已被其他应用实例处理，错误信息："+e.getMessage();
				log.debug(errtext,e);
				quietRollback(tm);
				return;
			} catch (Exception e) {
				String errtext = "处理【"+control+"】的消息时出错："+e.getMessage();
				log.error(errtext,e);
				// The rollback comes first, and the failure is then recorded in a new transaction
				// so it survives. If the error came before a message was locked, bm is null and
				// nothing is recorded.
				quietRollback(tm);
				quietUpdateFailInfoWithTrans(bm,e);
				return; 
			}
		}
	}
	
	private void quietUpdateFailInfoWithTrans(DataObject bm, Exception e) {
		if(bm == null){
			return;
		}
		Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			//记录失败次数与失败信息
			bm.put("failtimes", bm.getInt("failtimes") + 1);
			bm.put("lastfailtime", new Date());
			bm.put("lastfailinfo", e.getMessage());
			saveBufferMsg(bm);
			tm.commitWithoutStart();
		} catch (Exception e1) {
			log.error("更新消息的错误信息时出错:"+e1.getMessage(),e1);
			quietRollback(tm);
		}
	}

	private void quietRollback(Transaction tm) {
		// tm is null when getTransaction itself failed. Rollback errors are only logged so the
		// caller's handling goes on.
		if(tm == null){
			return;
		}
		try {
			tm.rollbackWithoutStart();
		} catch (AppException e1) {
			log.debug("事务回滚出错："+e1.getMessage(),e1);
		}
	}
	/**
	 * 更新buffer表中消息的失败次数与失败信息
	 * 
	 * @param bm 包含失败次数、失败时间、失败信息以及发送方应用id等信息。
	 *        
	 * @throws AppException
	 * */
	private void saveBufferMsg(DataObject bm) throws AppException {
		
		// The buffer row is found by the same three source fields that form msgid in handleOneMsg.
		String sourceappid = bm.getString("sourceappid");
		String sourceactualdbid = bm.getString("sourceactualdbid");
		String sourceseqid = bm.getString("sourceseqid");
		
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" update dwlesb.j_receiving_msg_buffer ");
		sqlstr.append("    set failtimes = ?, lastfailtime = ?, lastfailinfo = ? ");
		sqlstr.append("  where sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sqlstr.append("    and sourceseqid = ? ");
		
		sql.setSql(sqlstr.toString());
		sql.setInt(1, bm.getInt("failtimes"));
		sql.setDateTime(2, bm.getDate("LASTFAILTIME"));
		sql.setString(3, bm.getString("LASTFAILINFO"));
		sql.setString(4, sourceappid);
		sql.setString(5, sourceactualdbid);
		sql.setString(6, sourceseqid);
		
		sql.executeUpdate();
	}
	/**
	 * 记录消息的处理时间和处理结果
	 * @param bm
	 * @throws AppException
	 */
	private void toHisMsg(DataObject bm) throws AppException {
		// These values are set only on the success path, before the control update and history
		// copy.
		bm.put("msghandletime", new Date());
		bm.put("handleresult", "1");
	}

	/**
	 * 处理一个消息
	 * @param bm
	 * @throws Exception 
	 */
	private void handleOneMsg(DataObject bm) throws Exception{
		//处理消息内容
		String targetappid = bm.getString("targetappid");
		String msgtype = bm.getString("msgtype");
		String sourceappid = bm.getString("sourceappid");
		String sourceactualdbid = bm.getString("sourceactualdbid");
		String sourceseqid = bm.getString("sourceseqid");
		
		// Throws when no handler is configured, and that counts as a failure of this message.
		DataObject handleConfig = HandleConfigUtil.getHandleConfig(targetappid, msgtype);
		// trim removes spaces around the configured class and method names.
		String handleClass = handleConfig.getString("msghandleclass").trim();
		String handleMethod = handleConfig.getString("msghandlemethod").trim();
		
		//自动将消息内容xml文件转换成DataObject，由处理类的处理方法接收
		//消息内容要在这里认为是个xml
		DataObject msgPara = XMLUtil.xmlStringToDataObject(bm.getString("msgcontent"));
		//在消息处理的时候加入消息ID字段
		msgPara.put("msgid", sourceappid+"_"+sourceactualdbid+"_"+sourceseqid);
		
		try {
			// Creates the handler class by name and calls the method with the parsed message plus
			// msgid, e.g. "A_db1_17". Any error is wrapped with the application, method, type and
			// message id.
			MIO handleMIO = MIO.newMIO(handleClass);
			handleMIO.doMethod(handleMethod, msgPara);
		} catch (Exception e){
			String errtext = "【" + targetappid + "】调用方法【" + handleClass + "." + handleMethod + "】处理类型为【"
					+ msgtype + "】，编号为【"+sourceappid+"_"+sourceactualdbid+"_"+sourceseqid+"】即时消息时出错：" + e.getMessage();
			throw new Exception(errtext, e);
		}
		return;
	}
}
