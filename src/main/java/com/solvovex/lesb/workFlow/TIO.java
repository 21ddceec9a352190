/*
 * Base for the provider side of a trading request. doMethod looks up a subclass method by name,
 * replaced by a registered custom name for the current bizInstitution when one exists, and invokes
 * it reflectively with a DataObject. setTSDone and setTSRefused stamp a reply with its tsflag and
 * this instance's tsid, so setTsid must be called before them. doNewProcessByService starts a
 * process on a worker thread, blocks on threadFlag until the worker signals, and then records the
 * returned process id against the tsid in tapregister.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.plugin.CustomizationCache;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.workFlow.ACO;
import com.solvovex.framework.workFlow.ASO;
import com.solvovex.framework.workFlow.SACO;
import com.solvovex.lesb.util.TSUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class TIO {
	/**
	 * This monitor is handed to the worker thread. doNewProcessByService waits on it until the
	 * worker notifies.
	 */
	private Object threadFlag = new Object();

	protected Sql sql = new Sql();

	/**
	 * The tsid is set through setTsid and read by setTSDone, setTSRefused and
	 * doNewProcessByService.
	 */
	public String tsid;

	/**
	 * bizInstitution selects the customization used in getCustomMethod. It stays null until
	 * setbizInstitution is called.
	 */
	private String bizInstitution;

	public void setTsid(String p_tsid) {
		this.tsid = p_tsid;
	}

	@SuppressWarnings("rawtypes")
	protected DataObject setTSDone(DataObject trc) throws AppException {
		if (trc == null) {
			throw new AppException("调用setTSDone出错：入参trc不能为空");
		}
		// The flag is put in before the tsid check, so on a mismatch the trc already carries the
		// done flag when the exception is thrown.
		trc.put("tsflag", TSUtil.TSFLAG_TSDONE);
		// A tsid already in trc must equal this.tsid, otherwise the call fails. If this.tsid was
		// never set, any tsid present in trc counts as a mismatch.
		if (trc.containsKey("tsid")) {
			String tsidInTRC = trc.getString("tsid");
			if (!tsidInTRC.equals(this.tsid)) {
				throw new AppException("调用setTSDone出错：trc中的tsid[" + tsidInTRC + "]与TIO实例化的tsid[" + tsid + "]不一致");
			}
		} else {
			trc.put("tsid", this.tsid);
		}
		return trc;

	}

	protected DataObject setTSRefused(DataObject trc) throws AppException {
		if (trc == null) {
			throw new AppException("调用setTSRefused出错：入参trc不能为空");
		}
		// The key checked is exactly "tsRefusedtext". A refused reply without it is rejected
		// before any flag is written.
		if (!trc.containsKey("tsRefusedtext")) {
			throw new AppException("调用setTSRefused出错：交易服务拒绝时，trc中必须包含key[TSRefusedText]");
		}
		trc.put("tsflag", TSUtil.TSFLAG_TSREFUSED);
		if (trc.containsKey("tsid")) {
			String tsidInTRC = trc.getString("tsid");
			if (!tsidInTRC.equals(this.tsid)) {
				throw new AppException("调用setTSRefused出错：trc中的tsid[" + tsidInTRC + "]与TIO实例化的tsid[" + tsid + "]不一致");
			}
		} else {
			trc.put("tsid", this.tsid);
		}
		return trc;
	}

	/**
	 * Throws IllegalArgumentException, with the cause, when the class cannot be instantiated. The
	 * same holds for newASO and newSACO.
	 */
	protected <T extends ACO> T newACO(Class<T> clazz) {
		T clazzObj = null;
		try {
			// Class.newInstance needs an accessible no-argument constructor.
			clazzObj = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return clazzObj;
	}

	protected <T extends ASO> T newASO(Class<T> clazz) {
		T clazzObj = null;
		try {
			clazzObj = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return clazzObj;
	}

	protected <T extends SACO> T newSACO(Class<T> clazz) {
		T clazzObj = null;
		try {
			clazzObj = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return clazzObj;
	}

	protected String doNewProcessByService(String biz,String bljgid, String pdid, DataObject para) throws AppException {
	    // The tsid field must have been set with setTsid before a process can be started.
	    if(tsid==null || "".equals(tsid)){
	      throw new AppException("通过服务开启流程，入参tsid为空。");
	    }
	    if(biz==null || "".equals(biz)){
	      throw new AppException("通过服务开启流程，入参biz为空。");
	    }
	    if(bljgid==null || "".equals(bljgid)){
	      throw new AppException("通过服务开启流程，入参bljgid为空。");
	    }
	    if(pdid==null || "".equals(pdid)){
	      throw new AppException("通过服务开启流程，入参pdid为空。");
	    }
	    if(para==null){
	      throw new AppException("通过服务开启流程，入参para为Null。");
	    }

	    // The worker gets the inputs and the shared monitor. Its outcome is read back through
	    // finishFlag, tappiid and the stored exception.
	    NewProcessByServiceThread threadBody = new NewProcessByServiceThread(tsid,biz,bljgid, pdid, para, this.threadFlag);
	    Thread runThread = new Thread(threadBody);
	    
	    
	    try {
	      synchronized(this.threadFlag){
	        // started while the monitor is held, so its notify cannot come before this wait
	        runThread.start();
	        // This is an untimed wait. If it is interrupted, the code goes on to read the worker's
	        // state as it stands at that moment.
	        this.threadFlag.wait();    
	      }
	    } catch (InterruptedException e1) {
	      //ignore
	    }
	    
	    // If the worker finished, a non-empty tappiid is registered and returned. Otherwise the
	    // worker's exception is wrapped in an AppException.
	    boolean finishFlag = threadBody.isFinishFlag();
	    if(finishFlag){
	      String tappiid = threadBody.getTappiid();
	      if(tappiid!=null && !"".equals(tappiid)){
	        //记下交易请求id和piid的关联，供ESB级别回调
	        Sql sql = new Sql();
	        StringBuffer sb = new StringBuffer();
	        sb.append(" insert into dwlesb.tapregister t ");
	        sb.append(" (tappiid, tsid) ");
	        sb.append(" values (?,?) ");
	        sql.setSql(sb.toString());
	        sql.setString(1,tappiid);      
	        sql.setString(2,tsid);      
	        // The inserted row links the process id to the tsid.
	        sql.executeUpdate();
	        return tappiid;
        }else{
          throw new AppException("开启流程出错，返回的PIID为空，请联系开发人员处理。");
        }
	    }else{
	      Exception e = threadBody.getE();
	      throw new AppException(e);
	    }
	    
    }

	public void setbizInstitution(String bizInstitution1) {
		this.bizInstitution = bizInstitution1;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
    public final DataObject doMethod(String pMethodName, DataObject para) throws AppException, BusinessException {
		// For example, class com.x.MyTIO and name "query" give "com.x.MyTIO.query". That full name
		// is the key used for the customization lookup.
		String tioClassName = this.getClass().getName();
		String pMethodFullName = tioClassName + "." + pMethodName;
		String vMethodName = "";

		try {
			vMethodName = this.getCustomMethod(this.bizInstitution, pMethodFullName);
			// getDeclaredMethod only finds methods declared on the concrete class with exactly one
			// DataObject parameter. An inherited method leads to NoSuchMethodException, which is
			// wrapped. The result must be castable to DataObject.
			Method method = this.getClass().getDeclaredMethod(vMethodName, DataObject.class);
			return (DataObject) method.invoke(this, para);
		} catch (SecurityException e) {
			throw new AppException(e);
		} catch (NoSuchMethodException e) {
			throw new AppException(e);
		} catch (IllegalArgumentException e) {
			throw new AppException(e);
		} catch (IllegalAccessException e) {
			throw new AppException(e);
		} catch (InvocationTargetException e) {
			// The cause is unwrapped, so a BusinessException or AppException from the invoked
			// method reaches the caller as itself. Any other throwable is wrapped in an
			// AppException.
			Throwable t = e.getCause();
			if (t instanceof BusinessException) {
				throw (BusinessException) t;
			}
			if (t instanceof AppException) {
				throw (AppException) t;
			}
			throw new AppException(t);
		}
	}

	private String getCustomMethod(String pBizInstitution, String pMethodFullName) throws AppException {
		String trimmedName = pMethodFullName.trim();
		String customName = CustomizationCache.getCustomization(pBizInstitution, trimmedName);
		String methodName = null;
		if (customName == null) {
			// Without a customization, the text after the last dot is used, e.g. "a.B.query" gives
			// "query".
			methodName = trimmedName.substring(trimmedName.lastIndexOf(".") + 1);
		} else {
			methodName = customName;
			// A custom name with a dot after its first character is rejected, because only a bare
			// method name may be registered.
			if (methodName.indexOf(".") > 0) {
				throw new AppException("客户化的方法只能注册方法名，不能包含类名信息。");
			}
		}
		return methodName;
	}
}
