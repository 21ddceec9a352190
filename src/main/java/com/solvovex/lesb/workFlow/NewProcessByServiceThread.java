/*
 * Runs process creation on a worker thread and hands the outcome back to a waiting thread. The
 * constructor rejects null or empty inputs. run opens a transaction, calls createTAPInternal to
 * start a TradingAgentProcess instance and seed it with the request's data, then commits, or rolls
 * back on failure. The outcome is published under accessSignal, either tappiid with finishFlag
 * true or finishFlag false with the exception, and the getters read these fields under the same
 * lock. notify is called on the threadFlag object after success and after failure alike.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.apps.process.ProcessBPO;
import com.solvovex.apps.process.util.ProcessUtil;
import com.solvovex.framework.common.GlobalNames;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.CurrentUser;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;

import java.math.BigDecimal;
import java.util.Iterator;

public class NewProcessByServiceThread implements Runnable {
	private String tsid;
	private String biz;
	private String bljgid;
	private String pdid;
	private DataObject para;
	/**
	 * The threadFlag object from the constructor; this class only notifies on it and never waits
	 * on it.
	 */
	private Object waitSignal;

	/**
	 * Lock for tappiid, finishFlag and e, so values written by the worker thread are visible to
	 * threads that call the getters.
	 */
	private Object accessSignal = new Object();
	private String tappiid;
	private boolean finishFlag;
	private Exception e;

	public NewProcessByServiceThread (String tsid,String biz,String bljgid,String pdid,DataObject para,Object threadFlag) throws AppException{
        if (tsid == null || "".equals(tsid)){
            throw new AppException("通过服务开启流程，入参tsid为空。");
        }
        if (biz == null || "".equals(biz)){
            throw new AppException("通过服务开启流程，入参biz为空。");
        }
        if (bljgid == null || "".equals(bljgid)){
            throw new AppException("通过服务开启流程，入参bljgid为空。");
        }
        if (pdid == null || "".equals(pdid)){
            throw new AppException("通过服务开启流程，入参pdid为空。");
        }
        if (para == null){
            throw new AppException("通过服务开启流程，入参para为Null。");
        }
        if (threadFlag == null){
            throw new AppException("通过服务开启流程，入参threadFlag为Null。");
        }

        this.tsid = tsid;
        this.biz = biz;
        this.bljgid = bljgid;
        this.pdid = pdid;
        this.para = para;
        this.waitSignal = threadFlag;
    }


	public String getTappiid() {
		synchronized (accessSignal){
			return tappiid;
		}
	}

	public boolean isFinishFlag() {
	    synchronized (accessSignal){
            return finishFlag;
        }
	}

    public Exception getE() {
	    synchronized (accessSignal){
            return e;
        }
    }



    @Override
    public void run() {
		try{
			Transaction tm = TransactionManager.getTransaction();
			tm.begin();

			try{
				String tappiid = createTAPInternal(tsid, biz, bljgid, pdid, para);
				synchronized (accessSignal){
					this.tappiid = tappiid;
					// finishFlag is set before the commit; if the commit throws, the outer catch
					// resets it to false and records the exception, while tappiid keeps the new
					// id.
					this.finishFlag = true;
				}

				tm.commitWithoutStart();
			}catch (Exception e){
				tm.rollbackWithoutStart();
				// Rethrown so that the outer catch records it as the result.
				throw e;
			}
		}catch (Exception e){
			synchronized (accessSignal){
				this.finishFlag = false;
				this.e = e;
			}
		}finally {
			synchronized (waitSignal){
				// notify wakes a single thread waiting on this object, and it runs whether
				// creation succeeded or failed.
				waitSignal.notify();
			}
		}


    }


    private String createTAPInternal(String tsid,String biz,String bljgid,String pdid,DataObject para) throws Exception{
		/**
		 * 1、开启TradingAgentProcess流程
		 */
		String tappdid="TradingAgentProcess";
		ProcessBPO proBPO = new ProcessBPO();
		// Looks up the pdaid of the fixed "TradingAgentProcess" definition for this bljgid.
		String tappdaid = proBPO.getPdaidByPdid(bljgid, tappdid);
		DataObject createTAPPara = new DataObject();
		createTAPPara.put("pdaid", tappdaid);
		createTAPPara.put("biz", biz);
		createTAPPara.put("bljgid", bljgid);
		createTAPPara.put("_process_tbppdid", pdid);
		createTAPPara.put("_process_tsid", tsid);
		// The target pdid and tsid travel as "_process_" keys; a null or empty returned piid is an
		// error.
		DataObject result = proBPO.doMethod(GlobalNames.DEFAULT_BIZ, "createPI", createTAPPara, new CurrentUser());
		String tappiid = result.getString("piid");
		if(tappiid == null || "".equals(tappiid)){
			throw new AppException("开启流程出错，返回的PIID为空，请联系开发人员处理。");
		}

		DataObject calleeseed = new DataObject();
		calleeseed.put("bljgid", bljgid);
		calleeseed.put("biz", biz);
        // Entries from para are put after bljgid and biz, so a para key of the same name overrides
        // them.
        Iterator<String> iterator = para.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            Object value = para.get(key);
            // BigDecimal values are stored as their string form, so 12.50 becomes "12.50".
            if(value instanceof BigDecimal){
                value = value.toString();
            }
            calleeseed.put(key, value);
        }
        StringBuffer sb =  new StringBuffer();
		Sql sql =  new Sql();
		sb.append(" select a.esb_req_appid from dwlesb.tradingcredential a where a.tsid = ? ");
		sql.setSql(sb.toString());
		sql.setString(1, tsid);
		DataStore appidds = sql.executeQuery();
		// Only the first row's esb_req_appid is used; with no row the key is left out of the seed.
		if(appidds != null && appidds.rowCount() > 0){
		    calleeseed.put("_process_esb_req_appid", appidds.getString(0, "esb_req_appid"));
		}
		ProcessUtil.setCalleeSeedByEid(tappiid, calleeseed);
		return tappiid;
	}
}
