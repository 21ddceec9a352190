/*
 * Base for service-facing interaction objects. doMethod runs the named method through the parent's
 * doMethod under a fixed service user, commits the current transaction, then calls
 * ProcessUtil.doAT for each process id that doNewProcessByService recorded in this thread's list.
 * The list is held in a per-instance ThreadLocal, so ids recorded on one thread are not seen on
 * another. The new* helpers instantiate related classes by reflection.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.apps.process.util.ProcessUtil;
import com.solvovex.framework.common.GlobalNames;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.CurrentUser;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.framework.workFlow.ACO;
import com.solvovex.framework.workFlow.AbstractTrancationObject;
import com.solvovex.framework.workFlow.BPO;
import com.solvovex.framework.workFlow.SACO;

import java.util.ArrayList;

/**
 * Simple Interaction Object 的缩写 该类是所有简单类型交互类接口的父类
 *
 */
public class SIO extends  AbstractTrancationObject {

	/**
	 * 当前线程中通过服务开启的流程piid
	 */
	private ThreadLocal<ArrayList<String>> piset=new ThreadLocal<ArrayList<String>>();

	/**********************
	 *  返回SIO，工厂方法
	 * @param className SIO全类名
	 * @return SIO子类实例化
	 */
	public static SIO newSIO(String className) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// Needs a public no-arg constructor; reflection failures surface as the declared checked
		// exceptions.
		Class<SIO> classLesbProxy = (Class<SIO>) Class.forName(className);
		/**
		 * 返回新建的SIO实例
		 */
		return classLesbProxy.newInstance();
	}

	/**
	 * 	返回SIO对象
	 * @param clazz SIO类
	 * @return SIO实例化对象
	 */
	protected <T extends SIO> T newSIO(Class<T> clazz) {
		// Instantiation failures here and in the helpers below throw IllegalArgumentException with the cause.
		T clazzObj = null;
		try {
			clazzObj = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		/**
		 * 将实例化对象返回
		 */
		return clazzObj;
	}

	/**
	 * 返回BPO对象
	 * @param clazz BPO类
	 * @return BPO实例化对象
	 */
	protected <T extends BPO> T newBPO(Class<T> clazz) {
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

	/**
	 * 	返回ACO对象
	 * @param clazz ACO类
	 * @return ACO实例化对象
	 */
	protected <T extends ACO> T newACO(Class<T> clazz) {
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

	/**
	 * 返回SACO对象
	 * @param clazz SACO类
	 * @return SACO实例化对象
	 */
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


	public final DataObject doMethod(String pMethodName, DataObject para)
			throws Exception {
        // If the method throws, nothing below runs: there is no commit here and no doAT.
        DataObject result = super.doMethod(GlobalNames.DEFAULT_BIZ, pMethodName, para, loadUserInfo());
        /**
         * 提交当前事务
         */
        Transaction tm = TransactionManager.getTransaction();
        // begin followed by commitWithoutStart commits the work done by the method, so new process
        // instances are committed before doAT runs on them.
        tm.begin();
        tm.commitWithoutStart();
        //开启自动运行节点的流程
        ArrayList<String> piidList=piset.get();
        if(piidList!=null && piidList.size()>0){
            // Ids are run in the order they were recorded; the first failure is wrapped in
            // AppException, the rest are skipped and no result is returned, while earlier doAT
            // calls have already run.
            for(int i=0;i< piidList.size();i++){
                String piid=piidList.get(i);
                try{
                    ProcessUtil.doAT(piid);
                }catch(Exception e){
                    throw new AppException(e);
                }
            }
        }
        return result;
	}

	/**
	 * Fixed user with id "dwservice", rebuilt on every call.
	 */
	private CurrentUser loadUserInfo() {
		CurrentUser user = new CurrentUser();
		user.setUserid("dwservice");
		user.setUsername("服务调用");
		return user;
	}

	/**
	 * 通过服务开启流程
	 * @param biz
	 * @param bljgid
	 * @param pdid
	 * @param para
	 * @return
	 */
	protected String doNewProcessByService(String biz,String bljgid,String pdid,DataObject para)  throws Exception{
		// A null or empty piid throws before anything is recorded.
		String piid=ProcessUtil.createPIByService(biz, bljgid, pdid, para);
		if (piid == null || "".equals(piid)) {
			throw new AppException("调用SIO.doNewProcessByService出错：返回piid为空。");
		}

		/**
		 * 按piid保存下来，方便doMethod后，使用方法doAT。
		 */
		ArrayList<String> piidList=piset.get();
		// The first call on a thread creates the list, and set stores it so later calls on that
		// thread append to it.
		if(piidList==null){
			piidList=new ArrayList<>();
		}
		piidList.add(piid);
		piset.set(piidList);
		return piid;
	}
}
