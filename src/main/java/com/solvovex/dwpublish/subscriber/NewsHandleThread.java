/*
 * Handles buffered news for subscriber appids. Each wake runs a pass over the appid's control rows
 * from NewsHandleControl.queryControlInfo. For each row it takes messages one at a time, each in
 * its own transaction: it locks the control row, takes the next message, calls the configured
 * handler, advances lastsourceseqid, optionally copies the message to history, deletes it from the
 * buffer and commits. A failure rolls back, records the fail count and text on the buffer row in a
 * separate transaction, and stops that control row until the next wake.
 */
package com.solvovex.dwpublish.subscriber;

import com.solvovex.dwpublish.exception.NoNewsFoundException;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.DateUtil;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.jmsg.exception.MsgLockedException;
import com.solvovex.lesb.jmsg.target.HandleConfigUtil;
import com.solvovex.lesb.workFlow.MIO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One thread per subscriber appid, kept in newsHandThreadMap. It waits until notified, then
 * handles every control row of its appid. A notify that comes while it handles runs one more
 * pass after it.
 */
public class NewsHandleThread extends Thread {
	private static Logger log = Logger.getLogger(NewsHandleThread.class);

	/**
	 * Read and changed only inside the static synchronized methods, so lookups, adds and removes
	 * are serialized on the class lock.
	 */
	private static Map<String, NewsHandleThread> newsHandThreadMap = new HashMap<String, NewsHandleThread>();
	private String appId;
	private volatile boolean isRun = false;
	// set by notifyNewsHandleThread; a wake that comes during a pass runs one more pass after it
	private boolean notified = false;

	private NewsHandleThread(String Appid){
		appId = Appid;
	}
	
	//启动处理新闻
	public void startNewsHandle(){
		if(!isRun){
			isRun = true;
			this.start();
		}
	}
	
	//停止处理新闻
	public synchronized void stopNewsHandle(){
		isRun = false;
		notifyAll();
	}
	
	/**
	 * 新增处理新闻的线程
	 * @param appid 处理线程的appid,即订阅者的appid。
	 */
	public synchronized static void addNewsHandleThread(String appid){
		// A repeat call for an appid that already has a thread does nothing, so each appid keeps
		// one thread.
		if(!newsHandThreadMap.containsKey(appid)){
			NewsHandleThread nht = new NewsHandleThread(appid);
			newsHandThreadMap.put(appid, nht);
			nht.startNewsHandle();
		}
	}
	
	//删除处理新闻的线程
	public synchronized static void removeNewsHandleThread(String appid){
		// Expects a thread to be registered for appid.
		newsHandThreadMap.get(appid).stopNewsHandle();
		newsHandThreadMap.remove(appid);
	}
	
	/**
	 * 激活新闻处理线程
	 * @param appid 订阅者的appid
	 */
	public synchronized static void notifyNewsHandleThread(String appid) throws IllegalMonitorStateException{
		// notifyAll needs the target's monitor, hence the synchronized block. A notify sent while
		// the thread is busy handling is kept in notified.
		if(newsHandThreadMap.containsKey(appid)){
			synchronized (newsHandThreadMap.get(appid)) {
				// notified is written under the target's monitor, the same lock run holds while it
				// reads and clears the flag.
				newsHandThreadMap.get(appid).notified = true;
				newsHandThreadMap.get(appid).notifyAll();
			}
		}else{
			log.warn("未找到处理应用【"+appid+"】的待处理新闻的线程");
		}
		
	}

	
	@Override
	public void run() {
		while(isRun){
			try {
				synchronized (this) {
					// The flag is checked before waiting, so a wake sent before the thread reaches
					// wait is not lost. After stopNewsHandle this loop exits and one more pass
					// runs before the outer check ends the thread.
					while(isRun && !notified){
						wait();
					}
					notified = false;
				}
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the pass below still runs.
				log.error("新闻处理线程wait出错："+e.getMessage(),e);
			}
			handleTargetAppidJNews(appId);
		}
	}

	
	/**
	 * 处理指定订阅者上的新闻。
	 * @param targetAppid 被处理的订阅者。
	 */
	private void handleTargetAppidJNews(String targetAppid) {
		// An error while listing or iterating the control rows ends this pass; the remaining rows
		// are handled on the next wake.
		try {
			//遍历该订阅者上的订阅关系
			DataStore handlecontrollers = NewsHandleControl.queryControlInfo(targetAppid);
			for(int i=0; i<handlecontrollers.rowCount(); i++){
				DataObject handlecontroller = handlecontrollers.getRow(i);
				//针对每一种订阅关系，处理其相应的新闻
				handleTargetAppidJNews(handlecontroller);
			}
		} catch (Exception e) {
			log.error("处理应用编号为【"+targetAppid+"】的新闻时出错："+e.getMessage(),e);
		}		
	}
	
	/**
	 * Loops until no message is left or one fails, so after a failure the remaining messages of
	 * this control row wait for the next pass.
	 */
	private void handleTargetAppidJNews(DataObject control){
		do{
			Transaction tm = null;
			// Stays null until getAndLockNextMsg returns, which tells quietUpdateFailInfoWithTrans
			// whether there is a message row to mark.
			DataObject bm = null;
			try {
				//为一条新闻开启一个事务，而不是为所有新闻开启一个事务。
				//为了处理一条新闻时，事务较小。
				tm = TransactionManager.getTransaction();
				tm.begin();
				//锁定订阅控制信息。
				DataStore cvds = NewsHandleControl.getAndLockControl(control);
				
				//取待处理的新闻
				bm = NewsConvert.getAndLockNextMsg(cvds);
				// No message is left for this control row. The rollback ends the transaction that
				// locked the control row, then the loop ends.
				if(bm.isEmpty()){
					tm.rollbackWithoutStart();
					break;
				}
				
				/** 处理新闻，将新闻转换成消息，调用目标订阅处理流程 */
				handleNews(bm);
				/** 更新处理成功 */
				toHisNews(bm);
				
				/** 更新处理进度 */
				NewsHandleControl.updateControlInfo(bm);
				
				/** 保存历史消息 */
				AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
				if(appInstanceConfig.isSaveMsgNewsHis()){ //是否保存新闻的处理历史。
					// Must come before deleteBufferNews, because the insert selects its values
					// from the buffer row that is deleted next.
					insertHisNewsFromBuffer(bm);
				}

				/** 从消息缓存表中删除消息 */
				deleteBufferNews(bm);
				tm.commitWithoutStart();
				
			}catch(NoNewsFoundException e) {
				log.debug("处理新闻【"+control+"】时，未找到待处理新闻，该新闻可能已被其他实例处理："+e.getMessage(),e);
				quietRollback(tm);
				quietUpdateFailInfoWithTrans(bm,e);
				break;
			}catch(MsgLockedException e) {
				log.debug("处理新闻【"+control+"】时，锁定新闻失败，该新闻可能正在被其他应用实例处理，错误信息："+e.getMessage(), e);
				quietRollback(tm);
				quietUpdateFailInfoWithTrans(bm,e);
				break;
			}catch(Exception e){
				log.debug("处理新闻【"+control+"】时，错误信息："+e.getMessage(), e);
				quietRollback(tm);
				quietUpdateFailInfoWithTrans(bm,e);
				break;
			}
		}while(true);
	}


	/**
	 * Increments the fail count, e.g. handlefailtimes 2 becomes 3, stamps the time and message,
	 * and saves them in a new transaction. Errors are logged and rolled back, never thrown.
	 */
	private void quietUpdateFailInfoWithTrans(DataObject bm, Exception e) {
		if(bm == null) return;
		
		Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			bm.put("handlefailtimes", bm.getInt("handlefailtimes")+1);
			bm.put("lastfailtime", new Date());
			bm.put("lastfailinfo", e.getMessage());
			saveBufferNews(bm);
			tm.commitWithoutStart();
		} catch (Exception e1) {
			log.error("更新新闻的错误信息时出错:"+e1.getMessage(),e1);
			quietRollback(tm);
		}
		
	}

	/**
	 * Accepts a null transaction, as when getTransaction itself failed, and swallows rollback
	 * errors so the caller can still record the failure.
	 */
	private void quietRollback(Transaction tm) {
		if(tm == null)return;
		
		try {
			tm.rollbackWithoutStart();
		} catch (AppException e1) {
			log.debug("事务回滚出错："+e1.getMessage(),e1);
		}
	}

	/**
	 * Finds the buffer row by publisher, publisher db, publishlastseqid, subscriber and jgtz, the
	 * same keys insertHisNewsFromBuffer uses.
	 */
	private void saveBufferNews(DataObject bm) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" update dwpublish.j_subscribe_news_buffer ");
		sqlstr.append("    set handlefailtimes = ?, ");
		sqlstr.append("  		 lastfailtime = ?, ");
		sqlstr.append("  		 lastfailinfo = ? ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sqlstr.append("    and publishlastseqid = ? ");
		sqlstr.append("    and subscriberid = ? ");
		sqlstr.append("    and subscriberjgtz = ? ");
		
		sql.setSql(sqlstr.toString());
		
		// Only this subscriber's buffer row gets the fail info.
		sql.setInt(1, bm.getInt("handlefailtimes"));
		sql.setDateTime(2, bm.getDate("lastfailtime"));
		sql.setString(3, bm.getString("lastfailinfo"));
		sql.setString(4, bm.getString("publisherid"));
		sql.setString(5, bm.getString("publisheractualdbid"));
		sql.setString(6, bm.getString("PUBLISHLASTSEQID"));
		sql.setString(7, bm.getString("SUBSCRIBERID"));
		sql.setString(8, bm.getString("SUBSCRIBERJGTZ"));
		sql.executeUpdate();
	}


	/**
	 * Copies the buffer row into history with handleresult '1' and handletime from
	 * DateUtil.getDBDate(), not the handletime that toHisNews put on bm.
	 */
	private void insertHisNewsFromBuffer(DataObject bm) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" insert into dwpublish.j_subscribe_news_his ");
		sqlstr.append("        (publishseqid,        publisherid,      publisherjgtz, ");
		sqlstr.append("         publisheractualdbid, subscriberid,     subscriberjgtz, ");
		sqlstr.append("         newsname,            eventname,        newscontent, ");
		sqlstr.append("         createtime,          publishlastseqid, accepttime, ");
		sqlstr.append("         handleresult,        handletime,       handlefailtimes, ");
		sqlstr.append("         lastfailinfo) ");
		sqlstr.append("  select publishseqid,        publisherid,      publisherjgtz, ");
		sqlstr.append("         publisheractualdbid, subscriberid,     subscriberjgtz, ");
		sqlstr.append("         newsname,            eventname,        newscontent, ");
		sqlstr.append("         createtime,          publishlastseqid, accepttime, ");
		sqlstr.append("         '1',                 ?,          handlefailtimes, ");
		sqlstr.append("         lastfailinfo ");
		sqlstr.append("    from dwpublish.j_subscribe_news_buffer ");
		sqlstr.append("   where publisherid = ?  ");
		sqlstr.append("     and publisheractualdbid = ?  ");
		sqlstr.append("     and subscriberid = ?  ");
		sqlstr.append("     and subscriberjgtz = ?  ");
		sqlstr.append("     and publishlastseqid = ? ");
		
		sql.setSql(sqlstr.toString());
		
		sql.setDateTime(1, DateUtil.getDBDate());
		sql.setString(2, bm.getString("publisherid"));
		sql.setString(3, bm.getString("publisheractualdbid"));
		sql.setString(4, bm.getString("SUBSCRIBERID"));
		sql.setString(5, bm.getString("SUBSCRIBERJGTZ"));
		sql.setString(6, bm.getString("PUBLISHLASTSEQID"));
		sql.executeUpdate();
		
		
	}

	/**
	 * Matches by publishseqid rather than publishlastseqid, together with the publisher and
	 * subscriber keys.
	 */
	private void deleteBufferNews(DataObject bm) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" delete from dwpublish.j_subscribe_news_buffer ");
		sqlstr.append("  where publishseqid = ? ");
		sqlstr.append("    and publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sqlstr.append("    and subscriberid = ? ");
		sqlstr.append("    and subscriberjgtz = ? ");
		
		sql.setSql(sqlstr.toString());
		
		sql.setString(1, bm.getString("PUBLISHSEQID"));
		sql.setString(2, bm.getString("PUBLISHERID"));
		sql.setString(3, bm.getString("PUBLISHERACTUALDBID"));
		sql.setString(4, bm.getString("SUBSCRIBERID"));
		sql.setString(5, bm.getString("SUBSCRIBERJGTZ"));
		
		sql.executeUpdate();
	}

	private void toHisNews(DataObject bm) throws AppException {
		bm.put("handleresult", "1");
		bm.put("handletime", new Date());
	}
	
	/**
	 * 处理新闻，调用目标订阅处理流程
	 * @param bufferNews 待处理的新闻
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private void handleNews(DataObject bufferNews) throws Exception{
		String subscriberid = bufferNews.getString("subscriberid");
		String newsname = bufferNews.getString("newsname");
		String eventname = bufferNews.getString("eventname");
		
		DataObject handleConfig = HandleConfigUtil.getNewsHandleConfig(subscriberid,newsname,eventname);
		
		/** 如果被设置了忽略新闻，则不处理，继续处理下一条新闻 */
		if(handleConfig.getString("ignored").equals("1")){
			//忽略新闻，不处理。
			log.debug("忽略新闻处理方法！");
			// Returning normally counts as success, so the caller still advances progress and
			// deletes the ignored message.
			return;
		}
		
		String handleClass = handleConfig.getString("newshandleclass").trim();
		String handleMethod = handleConfig.getString("newshandlemethod").trim();
		
		DataObject para = new DataObject();
		// Only when newsname equals eventname does the handler also get publisherid and
		// newstypeid; otherwise para holds just newscontent.
		if(newsname.equals(eventname)){
			//是基本的新闻。
			para.put("publisherid", bufferNews.getString("publisherid"));
			para.put("newstypeid", newsname);
		}
		// The stored newscontent XML string is parsed into a DataObject before it is passed.
		para.put("newscontent", XMLUtil.xmlStringToDataObject(bufferNews.getString("newscontent")));
		DataObject newsResult;

		try {
			MIO handelMIO = MIO.newMIO(handleClass);
			newsResult = handelMIO.doMethod(handleMethod, para);
		} catch (Exception e) {
			String errtext = "【"+subscriberid+"】调用方法【"+handleClass+"."+handleMethod+"】处理类型为【"+newsname+"】事件名为【"+eventname+"】的新闻时出错："+e.getMessage();
			// Rewrapped with the subscriber, class, method, news and event names, so the log and
			// fail info show which handler failed.
			throw new Exception(errtext,e);
		}
		
		// The result must be non-null and hold both resultcode and resulttext, and only resultcode
		// "1" counts as success. For example, resultcode "0" throws, and the caller rolls back and
		// counts a failure.
		if(newsResult == null){
			throw new AppException("【"+subscriberid+"】调用方法【"+handleClass+"."+handleMethod+"】处理类型为【"+newsname+"】" +
					"事件名为【"+eventname+"】后返回值为空！");
		}
		if(!newsResult.containsKey("resultcode")){
			throw new AppException("新闻处理方法【"+handleClass+"】【"+handleMethod+"】返回值中不包含参数resultcode");
		}else{
			String resultcode = newsResult.getString("resultcode");
			if(!newsResult.containsKey("resulttext")){
				throw new AppException("新闻处理方法【"+handleClass+"】【"+handleMethod+"】返回值中不包含参数resulttext");
			}else{
				String resulttext = newsResult.getString("resulttext");
				if(!"1".equals(resultcode)){ //当发生错误时
					throw new AppException("新闻处理方法返回出错信息【"+resultcode+"】【"+resulttext+"】");
				}
			}
		}
	}
}
