/*
 * Runs as a single background thread that, on each wake, sends pending news from the buffer table
 * to subscribers. run waits for the notified flag, then sendAllBufferNews walks every app id. For
 * each id, sendPublisherNews loads that publisher's buffer control and repeats publishBufferNews
 * until it asks to sleep or the thread is stopped. Each batch runs in one transaction: it follows
 * the news chain by lastseqid, sends each item to every subscriber control, optionally copies it
 * to history, deletes it and advances the control. It then commits. isRun and notified are the
 * state shared between caller threads and this thread.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.dwpublish.exception.NoNewsFoundException;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DateUtil;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.jmsg.common.TimeOutHandler;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 名称:com.solvovex.dwpublish.publiser.NewsPublishThread<br>
 * 描述：新闻出版线程，被唤醒后将缓冲表中的新闻发送给订阅者
 * 
 */
public class NewsPublishThread extends Thread{

    static Logger log = Logger.getLogger(NewsPublishThread.class);

    //配置
    private static int TRANS_ROWS = 100;
    /**
     * Caps one batch together with TRANS_ROWS. A batch stops after 100 news or 30000 ms, whichever
     * comes first, and then commits.
     */
    private static long SEND_TIME_OUT = 30000;   //多少毫秒提交一次

    //状态
    private volatile boolean isRun = false;
    // set by notifyNewsPublish; a wake that comes during a pass runs one more pass after it
    private boolean notified = false;
    /**
     * A single handler is reused for every batch and restarted at the beginning of each one.
     */
    private TimeOutHandler timeOutHandler = new TimeOutHandler(SEND_TIME_OUT);
    
    /**
     * The constructor is private, so the only instance is the one from getInstance.
     */
    private NewsPublishThread(){
        
    }
    
    public void startNewsPublish(){
    	// Guards against calling Thread.start again while the thread is already marked as running.
    	if(!isRun) {
    		isRun = true;
    	    start();
    	}
    }
    
    /**
     * Clearing isRun and then notifying lets a waiting run loop re-check the flag and leave.
     */
    public void stopNewsPublish(){
    	isRun = false;
    	synchronized (this) {
    		notifyAll();
    	}
    }
    
    /**
     * Wakes the thread to publish the buffered news. A wake that comes while a pass runs is kept,
     * and the next pass starts when this one ends.
     */
    public synchronized void notifyNewsPublish(){
    	// The flag is set under the monitor, so a wake that arrives while no one is waiting is not
    	// lost.
    	notified = true;
    	notifyAll();
    }
    
    public static NewsPublishThread getInstance(){
        return NewsPublishThread.SingletonHolder.instance;
    }

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder{
        private static NewsPublishThread instance = new NewsPublishThread();
    }
    
    public void run() {
        log.debug("启动新闻出版线程NewsPublishThread");
        // Each wakeup runs one full pass over all app ids, then waits for the next one.
        while (isRun) {
        	try {
				synchronized (this) {
					// Loops to absorb spurious wakeups. It also exits when the thread is stopped.
					while (isRun && !notified) {
						wait();
					}
					// The flag is cleared before the pass, so a notify arriving during the pass
					// sets it again and causes one more pass.
					notified = false;
	            }
			}
			catch (InterruptedException e) {
				log.warn("新闻出版线程wait出错："+e.getMessage(), e);
			}
            // After a stop this pass still runs, but sendPublisherNews sees isRun false and starts
            // no batch.
            sendAllBufferNews();
        }
    }

    private void sendAllBufferNews() {
        try {
        	// An exception escaping one publisher ends this pass for the remaining app ids. It is
        	// only logged.
        	List<String> appidList = AppIdUtil.getAppidList();
        	for(String sourceappid : appidList){
        		sendPublisherNews(sourceappid);
        	}
        } 
        catch (Exception e) {
            log.error("查找并出版未出版新闻时出错："+e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * 功能描述：出版相关新闻
     * @param publisherid 出版者编号
     */
    private void sendPublisherNews(String publisherid) {
        log.debug("开始出版指定publisherid的新闻："+publisherid);
        try {
        	String publisherActualDBID=AppIdUtil.getActrualDBID();
        	PBufferNewsControl buffercontrol=PBufferNewsControl.getBufferControl(publisherid, publisherActualDBID);
        	// A null control means there is nothing buffered for this publisher.
        	if(null==buffercontrol){
        		return;
        	}
        	log.debug("PBufferNewsControl:"+buffercontrol);
        	// Batches repeat until publishBufferNews reports it should sleep, or until the thread
        	// is stopped.
        	while(true){
        		// isRun is checked before each batch, so a stop takes effect between batches, not
        		// in the middle of one.
        		if (isRun) {
        			if(publishBufferNews(buffercontrol)) {
        				break;
        			}
                }
                else break;
        	}
        } 
        catch (AppException e) {
            log.error("出版应用编号为【"+publisherid+"】的新闻时出错："+e.getMessage(), e);
        }
   }
    
    /**
     * 
     * @param control
     * @return  true:应该sleep;false:应该继续执行
     */
    private boolean publishBufferNews(PBufferNewsControl control){
    	Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			timeOutHandler.reStart();
			tm.begin();
			// Called after begin, so its database work belongs to this batch's transaction.
			control.lockAndRefresh();
			
    	    // getNextBufferNews throws NoNewsFoundException when the chain has no next item, which
    	    // ends the batch early.
    	    for (int i = 0; i < TRANS_ROWS && !timeOutHandler.isTimeOut(); i++) {
				PBufferNews bn=control.getNextBufferNews();
				List<PublishNewsControl> clist=PublishNewsControl.getOrCreatePublishNewsControlList(
						bn.getPublisherid(), bn.getPublisherJgtz(),
						bn.getPublisherActualDBID(), bn.getNewsName(),bn.getLastSeqid());
				// Each subscriber control receives the news with its own last success seqid, then
				// is advanced to this news's seqid.
				for(PublishNewsControl pnc:clist){
					bn.send(pnc.getSubscriberid(),pnc.getSubscriberJgtz(),pnc.getLastSuccessSeqid());
					pnc.updateLastSeqid(bn.getSeqid());
				}
				//发送完之后再根据配置决定是否插入历史表
				AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
				if (appInstanceConfig.isSaveMsgNewsHis()) {
					// Must run before deleteNews, because it copies the row from the buffer table.
					insertSuccessFromBuffer(bn.getSeqid());
				}
				// Deletion and progress are in the same transaction as the sends' control updates,
				// so a rollback leaves the news buffered and the progress unchanged in the
				// database.
				bn.deleteNews();
				control.setLastSeqid(bn.getSeqid());
			}
    	    control.updateLastSeqid();
			tm.commitWithoutStart();
			// false means the batch hit the row cap or the timeout, so the caller runs another
			// batch at once.
			return false;
		}
		catch (NoNewsFoundException e) {
			try {
				//找不到下条消息时，先提交已出版的进度
				control.updateLastSeqid();
				if(tm!=null)
					tm.commitWithoutStart();
			}
			catch (AppException e1) {
				log.error(e1);
				quietRollback(tm);
			}
			try {
				// 检查当前新闻链是否已全部出版
				String linkedNewsTailSeqid = TempNewsControl.getLinkedNewsTailSeqid(control.getPublisherid(), control.getPublisherActualDBID());
				// Equal seqids mean the whole chain has been published. Otherwise news is missing,
				// and this is logged. Either way true is returned, so the publisher waits for the
				// next wake.
				if(!control.getLastSeqid().equals(linkedNewsTailSeqid)){
					throw new AppException("新闻丢失，未找到控制信息【"+control+"】的下一条新闻，且当前该新闻链的最后一条消息seqid为【"+linkedNewsTailSeqid+"】");
				}
				return true;
			}
			catch (AppException e1) {
				log.error(e1);
				return true;
			}
		}
		catch (Exception e) {
			log.error(e);
			quietRollback(tm);
			return true;
		}
    }
    
    /**
     * 名称：insertSuccessFromBuffer<br>
     * 描述：将buffer表内的新闻信息保存到news_his表中<br>
     * @param seqid 新闻序号
     * @throws AppException
     */
    public void insertSuccessFromBuffer(String seqid) throws AppException {
        // Copies the buffer row into history with publishresult '1', publishtime set to the
        // database's current date, failtimes 0 and no fail info.
        StringBuffer sqlstr = new StringBuffer();
        Sql sql = new Sql();
        sqlstr.append(" insert into dwpublish.j_publish_news_his ");
        sqlstr.append("        (seqid,               publisherid, publisherjgtz, ");
        sqlstr.append("         publisheractualdbid, newsname,    eventname, ");
        sqlstr.append("         newscontent,         createtime,  lastseqid, ");
        sqlstr.append("         publishresult,       publishtime, failtimes, ");
        sqlstr.append("         lastfailinfo) ");
        sqlstr.append("  select seqid,               publisherid, publisherjgtz, ");
        sqlstr.append("         publisheractualdbid, newsname,    eventname, ");
        sqlstr.append("         newscontent,         createtime,  lastseqid, ");
        sqlstr.append("         '1',                 ?,     0, ");
        sqlstr.append("         null ");
        sqlstr.append("    from dwpublish.j_publish_news_buffer t ");
        sqlstr.append("   where t.seqid = ? ");
        sql.setSql(sqlstr.toString());
        sql.setDateTime(1, DateUtil.getDBDate());
        sql.setString(2, seqid);
        sql.executeUpdate();
    }

    /**
     * 功能描述：安静的回滚，如果回滚出错，只记录到日志中
     * @param trans
     */
    private void quietRollback(Transaction trans) {
        // tm stays null when getTransaction itself failed, so there is nothing to roll back.
        if (trans == null) {
            return;
        }
        try {
            trans.rollbackWithoutStart();
        }catch (AppException e1) {
            log.debug("事务回滚出错："+e1.getMessage(),e1);
        }
    }
}
