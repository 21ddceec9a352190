/*
 * Finds the class and method that handle an instant message or a news item for a receiving
 * application. Instant message handlers come from dwlesb.msghandleconfig. initHandMethd loads them
 * into the static handleMethodMap, keyed by appid followed by msgtype, and getHandleConfig reads
 * that map, loading it again once if the last load failed. News handlers are queried on each call
 * to getNewsHandleConfig: first from dwpublish.news_handle_config, and from
 * dwpublish.news_function when the news name equals the event name.
 */
package com.solvovex.lesb.jmsg.target;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HandleConfigUtil {
	private static Logger logger = Logger.getLogger(HandleConfigUtil.class);
	
	//handleMethodMap中的key保存的是appid和msgtype的连接，保存的是每个appid和msgtype对应的处理方法。
	public static Map<String,DataObject> handleMethodMap = new HashMap<String,DataObject>();
	// the last load failed: getHandleConfig loads again before it reports a method as missing
	private static AppException loadException = null;
	
	/**
	 * Puts every config row into the map without clearing it first, so a reload overwrites keys
	 * that come back and keeps any others. A failed query is stored in loadException and logged,
	 * not thrown.
	 */
	public synchronized static void initHandMethd(){
		try {
			StringBuffer sqlStr = new StringBuffer();
			Sql sql = new Sql();
			
			sqlStr.append(" select msghandleclass, msghandlemethod, appid, msgtype ");
			sqlStr.append("   from dwlesb.msghandleconfig  ");
			
			sql.setSql(sqlStr.toString());
			DataStore vds = sql.executeQuery();
			
			for (int i = 0; i < vds.rowCount(); i++) {
				// The key joins the two values with no separator: appid "A1" and msgtype "X" give
				// "A1X", the same key getHandleConfig builds.
				String key = vds.getString(i, "appid")+vds.getString(i, "msgtype");
				handleMethodMap.put(key, vds.getRow(i));
			}
			loadException = null;
		} catch (AppException e) {
			loadException = e;
			logger.error("加载即时消息处理方法失败："+e.getMessage(),e);
		}
	}
	
	
	public synchronized static DataObject getHandleConfig(
			String appid, 
			String msgtype
	) throws AppException{
		DataObject objhandle = handleMethodMap.get(appid+msgtype);
		// A miss triggers a reload only when the last load failed. If no load has run yet,
		// loadException is null and a miss goes straight to the not-found error.
		if(objhandle==null && loadException!=null){
			initHandMethd();
			objhandle = handleMethodMap.get(appid+msgtype);
			// If the reload also failed, the load error is reported instead of not-found.
			if(objhandle==null && loadException!=null){
				throw new AppException("加载即时消息处理方法失败："+loadException.getMessage(), loadException);
			}
		}
		if(objhandle==null){
			throw new AppException("未找到应用【"+appid+"】处理即时消息类型【"+msgtype+"】的处理方法");
		}
		return objhandle;
	}
	
	public static DataObject getNewsHandleConfig(
			String subscriberid,
			String newsname,
			String eventname) throws AppException{
		DataStore vds = new DataStore();
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" select newshandleclass, newshandlemethod, ignored  ");
		sqlstr.append("   from dwpublish.news_handle_config t ");
		sqlstr.append("  where subscriberid = ? ");
		sqlstr.append("    and newsname = ? and eventname = ? ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, subscriberid);
		sql.setString(2, newsname);
		sql.setString(3, eventname);
		vds = sql.executeQuery();
		// With no row in news_handle_config, the news_function fallback is tried only when
		// newsname equals eventname. For example, "N"/"N" falls back, while "N"/"E" throws.
		if (vds.rowCount() == 0)
		{
			if (!newsname.equals(eventname))
			{
				throw new AppException("找不到【"+subscriberid+"】应用接收的新闻名为【"+ newsname+"】事件名为【"+eventname+"】的新闻的处理方法！");					
			}
			sqlstr.setLength(0);
			sqlstr.append(" select newshandleclass, newshandlemethod ");
			sqlstr.append("   from dwpublish.news_function ");
			sqlstr.append("  where subscriberid = ? ");
			sqlstr.append("    and newstypeid = ? ");

			sql.setSql(sqlstr.toString());
			sql.setString(1, subscriberid);
			sql.setString(2, newsname);
			vds = sql.executeQuery();
			if (vds.rowCount() == 0)
			{
				throw new AppException("找不到【"+subscriberid+"】应用接收的新闻名为【"+ newsname+"】事件名为【"+eventname+"】的新闻的处理方法！");						
			}
			// The fallback query selects no ignored column, so "0" is set on the row before it is
			// returned.
			vds.put(0, "ignored", "0");
		}
		// Only the first row is returned when several match.
		return vds.getRow(0);
	}
}
