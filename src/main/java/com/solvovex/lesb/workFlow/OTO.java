/*
 * Abstract base for trading-service handlers that work on objects identified by an object id.
 * Subclasses take the request in initTSS, mark records with doSomeObject, check completion with
 * isAllObjectDone and read results with getDoneTRC. setTSRefused lets a subclass reject the
 * request by storing a marked result in refusedTRC, which getRefusedTRC exposes. The newACO,
 * newASO and newSACO helpers instantiate collaborator classes by reflection.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.workFlow.ACO;
import com.solvovex.framework.workFlow.ASO;
import com.solvovex.framework.workFlow.SACO;
import com.solvovex.lesb.util.TSUtil;

public abstract class OTO{
	
	/**
	 * A Sql instance created per handler, for use by subclasses.
	 */
	protected Sql sql = new Sql();
	/**
	 * 交易服务请求ID
	 */
	public String tsid;

	/**
	 * 交易请求被拒绝时存储提示文本的TRC
	 */
	public DataObject refusedTRC;
	
	/**
	 * Must be called before setTSRefused, which compares against this value or copies it into the
	 * result.
	 */
	public void setTsid(String tsid) {
		this.tsid = tsid;
	}

	public DataObject getRefusedTRC() {
		return refusedTRC;
	}

	/**
	 * 初始化传入的交易服务
	 * @param tsid
	 * @param para
	 * @throws Exception
	 */
	public abstract void initTSS(String tsid, DataObject para) throws Exception;
	
	/***********************************************************************************************
	 * 说明：
	 * 该方法用于判断一组工作是否全部完成：
	 * 如果子系统中有许多个记录都需要异步操作，使用此方法，就可以把所有对象遍历一遍，
	 * 判断每个对象的工作是否完成-如果完成返回true，否则false
	 * @throws Exception 
	 **********************************************************************************************/
	public abstract boolean isAllObjectDone(String objectId) throws Exception;
	
	/***********************************************************************************************
	 * 说明：
	 * 该方法用于对数据库中的记录或其他对象置标记，
	 * 以便以后OTO根据系统状态接口中的标记，判断工作是否完成。
	 * @throws Exception 
	 **********************************************************************************************/
	public abstract void doSomeObject(String objectId) throws Exception;
	
	/***********************************************************************************************
	 * 说明：
	 * 该方法用于从完成的对象上取出结果TRC。
	 * @throws Exception 
	 **********************************************************************************************/
	public abstract DataObject getDoneTRC(String objectId) throws Exception;
	
	/***********************************************************************************************
	 * 说明：
	 * 当接收到请求后，如果发现无法接受（比如必填字段没有数据），可以通过Refuse接口直接拒绝请求
	 * @throws AppException 
	 **********************************************************************************************/
	protected void setTSRefused(DataObject trc) throws AppException{
		// Checks run in order: trc must not be null, then it must contain the exact key
		// "tsRefusedtext".
		if(trc==null){
			throw new AppException("调用setTSRefused出错：入参trc不能为空");
		}
		if(!trc.containsKey("tsRefusedtext")){
			throw new AppException("调用setTSRefused出错：交易服务拒绝时，trc中必须包含key[TSRefusedText]");
		}
		/**
		 * tsflag 置为请求被拒绝
		 */
		trc.put("tsflag", TSUtil.TSFLAG_TSREFUSED);
		
		// tsflag has already been written, so trc is changed even when the tsid check below
		// throws; a tsid already in trc must equal this.tsid, and a missing one is filled in.
		if(trc.containsKey("tsid")){
			String tsidInTRC = trc.getString("tsid");
			if(!tsidInTRC.equals(tsid)){
				throw new AppException("调用setTSRefused出错：trc中的tsid["+tsidInTRC+"]与TIO实例化的tsid["+tsid+"]不一致");
			}
		}else{
			trc.put("tsid", tsid);
		}
		
		// Stores the same object the caller passed in, not a copy.
		this.refusedTRC=trc;
	}
	
	/**
	 * 	返回ACO对象
	 * @param clazz ACO类
	 * @return ACO实例化对象
	 */
	protected <T extends ACO> T newACO(Class<T> clazz) {
		// Instantiation failures here and in newASO and newSACO throw IllegalArgumentException with the cause.
		T clazzObj = null;
		try {
			// Needs an accessible no-arg constructor.
			clazzObj = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return clazzObj;
	}

	/**
	 * 	返回ASO对象
	 * @param clazz  ASO类
	 * @return  ASO实例化对象
	 */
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
	
}
