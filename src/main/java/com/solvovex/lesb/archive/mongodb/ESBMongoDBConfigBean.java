package com.solvovex.lesb.archive.mongodb;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

/**
 * mongoDB Config Bean
 *
 */
public class ESBMongoDBConfigBean {

	/**
	 * [数据库编号][连接地址]
	 */
	private String MONGODB_SERVER_LIST = "";
	/**
	 * 连接数
	 */
	private int CONNECTION_SPER_HOST;
	/**
	 * 写入安全设置
	 */
	private boolean SAFE;
	/**
	 * T: 支持读从数据库
	 */
	private boolean SLAVE_OK;
	/**
	 * 写到多少台服务器才返回成功
	 */
	private int W;
	/**
	 * T: 磁盘同步
	 */
	private boolean FSYNC;
	/**
	 * T: 连接失败后重新连接
	 */
	private boolean AUTOCONNECT_RETRY;
	/**
	 * T: 断开的连接保持
	 */
	private boolean SET_SOCKET_KEEP_ALIVE;
	/**
	 * [当连接用线程等待]可用连接的最大时间[0:表示完全等待]
	 */
	private int MAX_WAIT_TIME;
	/**
	 * 单个操作的超时时间[0:表示不设超时时间]
	 */
	private int SOCKET_TIME_OUT;
	/**
	 * 建立连接的timeout设置[0:表示不设超时时间]
	 */
	private int CONNECT_TIME_OUT;
	/**
	 * 自动重复连接尝试时间
	 */
	private int SET_MAX_AUTO_CONNECT_RETRY_TIME;
	/**
	 * 锁定相关
	 */
	private int THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER;
	/**
	 * 写入log 默认FALSE
	 */
	private boolean J;

	/**
	 * Constructor
	 * 
	 * @throws AppException
	 */
	public ESBMongoDBConfigBean() throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();

		// 确认在线归档允许范围
		sqlStr.setLength(0);
		sqlStr.append("select 1  ");
		sqlStr.append("from sep.syspara t  ");
		sqlStr.append("where lower(t.csbh)='support_archive_ts'  ");
		sqlStr.append("      and lower(t.csz)='true' ");
		sql.setSql(sqlStr.toString());
		// Both the parameter code and its value are lower-cased, so "TRUE" or "True" also enables
		// loading. Any single matching row is enough.
		DataStore config_ds = sql.executeQuery();

		// 未开启归档支持时不加载配置
		if (config_ds == null || config_ds.rowCount() == 0) {
			// All fields then keep their Java defaults: an empty server list, 0 for every number
			// and false for every flag. The bean is still built and no error is raised.
			return;
		}

		// 取得MongoDB的配置信息
		sqlStr.setLength(0);
		sqlStr.append(" select t.csm, t.csz ");
		sqlStr.append("   from sep.mongodb_config t ");
		// The same Sql object and buffer are reused. setLength(0) and setSql replace the earlier
		// statement, so the first query's text does not carry over.
		sql.setSql(sqlStr.toString());

		DataStore vds = sql.executeQuery();
		if (vds == null || vds.rowCount() == 0) {
			// This check runs only when archiving is enabled. With archiving off, an empty config
			// table goes unnoticed.
			throw new AppException("加载MongoDB配置时出错：请现在表【sep.mongodb_config】中配置MongoDB信息。");
		}

		// Keys not listed below are skipped, and a key missing from the table leaves its field at
		// its default. If a key appears in several rows, the last row read wins, and the query
		// sets no order.
		for (DataObject vdo : vds) {
			String csm = vdo.getString("csm");
			String csz = vdo.getString("csz");

			// Unlike the syspara check, keys are matched case-sensitively, so a row named "safe"
			// is ignored.
			if ("MONGODB_SERVER_LIST".equals(csm)) {
				// A null value here replaces the empty-string default with null.
				MONGODB_SERVER_LIST = csz;
			} else if ("CONNECTION_SPER_HOST".equals(csm)) {
				// Integer.parseInt throws NumberFormatException for a blank, null or non-numeric
				// value. That exception leaves the constructor unchecked rather than as an
				// AppException.
				CONNECTION_SPER_HOST = Integer.parseInt(csz);
			} else if ("SAFE".equals(csm)) {
				// Boolean.parseBoolean gives true only for "true" in any letter case. Any other
				// text, or null, quietly yields false.
				SAFE = Boolean.parseBoolean(csz);
			} else if ("W".equals(csm)) {
				W = Integer.parseInt(csz);
			} else if ("J".equals(csm)) {
				J = Boolean.parseBoolean(csz);
			} else if ("FSYNC".equals(csm)) {
				FSYNC = Boolean.parseBoolean(csz);
			} else if ("AUTOCONNECT_RETRY".equals(csm)) {
				AUTOCONNECT_RETRY = Boolean.parseBoolean(csz);
			} else if ("SET_SOCKET_KEEP_ALIVE".equals(csm)) {
				SET_SOCKET_KEEP_ALIVE = Boolean.parseBoolean(csz);
			} else if ("MAX_WAIT_TIME".equals(csm)) {
				MAX_WAIT_TIME = Integer.parseInt(csz);
			} else if ("SOCKET_TIME_OUT".equals(csm)) {
				SOCKET_TIME_OUT = Integer.parseInt(csz);
			} else if ("CONNECT_TIME_OUT".equals(csm)) {
				CONNECT_TIME_OUT = Integer.parseInt(csz);
			} else if ("SET_MAX_AUTO_CONNECT_RETRY_TIME".equals(csm)) {
				SET_MAX_AUTO_CONNECT_RETRY_TIME = Integer.parseInt(csz);
			} else if ("THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER".equals(csm)) {
				THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER = Integer.parseInt(csz);
			} else if ("SLAVE_OK".equals(csm)) {
				SLAVE_OK = Boolean.parseBoolean(csz);
			}
		}
	}

	/**
	 * @return the mONGODB_SERVER_LIST
	 */
	public String getMONGODB_SERVER_LIST() {
		return MONGODB_SERVER_LIST;
	}

	/**
	 * @param mONGODB_SERVER_LIST
	 *            the mONGODB_SERVER_LIST to set
	 */
	public void setMONGODB_SERVER_LIST(String mONGODB_SERVER_LIST) {
		MONGODB_SERVER_LIST = mONGODB_SERVER_LIST;
	}

	/**
	 * @return the cONNECTION_SPER_HOST
	 */
	public int getCONNECTION_SPER_HOST() {
		return CONNECTION_SPER_HOST;
	}

	/**
	 * @param cONNECTION_SPER_HOST
	 *            the cONNECTION_SPER_HOST to set
	 */
	public void setCONNECTION_SPER_HOST(int cONNECTION_SPER_HOST) {
		CONNECTION_SPER_HOST = cONNECTION_SPER_HOST;
	}

	/**
	 * @return the sAFE
	 */
	public boolean isSAFE() {
		return SAFE;
	}

	/**
	 * @param sAFE
	 *            the sAFE to set
	 */
	public void setSAFE(boolean sAFE) {
		SAFE = sAFE;
	}

	public boolean isSLAVE_OK() {
		return SLAVE_OK;
	}

	public void setSLAVE_OK(boolean sLAVE_OK) {
		SLAVE_OK = sLAVE_OK;
	}

	/**
	 * @return the w
	 */
	public int getW() {
		return W;
	}

	/**
	 * @param w the w to set
	 */
	public void setW(int w) {
		W = w;
	}

	/**
	 * @return the fSYNC
	 */
	public boolean isFSYNC() {
		return FSYNC;
	}

	/**
	 * @param fSYNC
	 *            the fSYNC to set
	 */
	public void setFSYNC(boolean fSYNC) {
		FSYNC = fSYNC;
	}

	/**
	 * @return the aUTOCONNECT_RETRY
	 */
	public boolean isAUTOCONNECT_RETRY() {
		return AUTOCONNECT_RETRY;
	}

	/**
	 * @param aUTOCONNECT_RETRY
	 *            the aUTOCONNECT_RETRY to set
	 */
	public void setAUTOCONNECT_RETRY(boolean aUTOCONNECT_RETRY) {
		AUTOCONNECT_RETRY = aUTOCONNECT_RETRY;
	}

	/**
	 * @return the sET_SOCKET_KEEP_ALIVE
	 */
	public boolean isSET_SOCKET_KEEP_ALIVE() {
		return SET_SOCKET_KEEP_ALIVE;
	}

	/**
	 * @param sET_SOCKET_KEEP_ALIVE
	 *            the sET_SOCKET_KEEP_ALIVE to set
	 */
	public void setSET_SOCKET_KEEP_ALIVE(boolean sET_SOCKET_KEEP_ALIVE) {
		SET_SOCKET_KEEP_ALIVE = sET_SOCKET_KEEP_ALIVE;
	}

	/**
	 * @return the mAX_WAIT_TIME
	 */
	public int getMAX_WAIT_TIME() {
		return MAX_WAIT_TIME;
	}

	/**
	 * @param mAX_WAIT_TIME
	 *            the mAX_WAIT_TIME to set
	 */
	public void setMAX_WAIT_TIME(int mAX_WAIT_TIME) {
		MAX_WAIT_TIME = mAX_WAIT_TIME;
	}

	/**
	 * @return the sOCKET_TIME_OUT
	 */
	public int getSOCKET_TIME_OUT() {
		return SOCKET_TIME_OUT;
	}

	/**
	 * @param sOCKET_TIME_OUT
	 *            the sOCKET_TIME_OUT to set
	 */
	public void setSOCKET_TIME_OUT(int sOCKET_TIME_OUT) {
		SOCKET_TIME_OUT = sOCKET_TIME_OUT;
	}

	/**
	 * @return the cONNECT_TIME_OUT
	 */
	public int getCONNECT_TIME_OUT() {
		return CONNECT_TIME_OUT;
	}

	/**
	 * @param cONNECT_TIME_OUT
	 *            the cONNECT_TIME_OUT to set
	 */
	public void setCONNECT_TIME_OUT(int cONNECT_TIME_OUT) {
		CONNECT_TIME_OUT = cONNECT_TIME_OUT;
	}

	/**
	 * @return the sET_MAX_AUTO_CONNECT_RETRY_TIME
	 */
	public int getSET_MAX_AUTO_CONNECT_RETRY_TIME() {
		return SET_MAX_AUTO_CONNECT_RETRY_TIME;
	}

	/**
	 * @param sET_MAX_AUTO_CONNECT_RETRY_TIME
	 *            the sET_MAX_AUTO_CONNECT_RETRY_TIME to set
	 */
	public void setSET_MAX_AUTO_CONNECT_RETRY_TIME(int sET_MAX_AUTO_CONNECT_RETRY_TIME) {
		SET_MAX_AUTO_CONNECT_RETRY_TIME = sET_MAX_AUTO_CONNECT_RETRY_TIME;
	}

	/**
	 * @return the tHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER
	 */
	public int getTHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER() {
		return THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER;
	}

	/**
	 * @param tHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER
	 *            the tHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER to set
	 */
	public void setTHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER(int tHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER) {
		THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER = tHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER;
	}

	/**
	 * @return the j
	 */
	public boolean isJ() {
		return J;
	}

	/**
	 * @param j
	 *            the j to set
	 */
	public void setJ(boolean j) {
		J = j;
	}

}
