/*
 * Writes one row per service call into the dwlesb.biz_log table. The row holds the operation type,
 * business object, handler, times, service identifier, and the XML input and output. Both methods
 * run the same insert in a transaction from TransactionManager, begun and committed around the
 * single statement. They swallow every failure after a rollback, so logging never throws to the
 * caller. They differ only in how the ywsj column is formed from the service and operation names.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;

import java.util.Date;
import java.util.UUID;

public class RecordLog {
	public static void logRecord(String czlx, String ywdx, String serviceName, String operationName, String xmlPara, String xmlResult, String jbr, Date jbsj, Date starttime, Date endTime) {
		Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			// A random UUID string is the row key, so repeated calls with identical arguments
			// still insert distinct rows.
			String id = UUID.randomUUID().toString();
	        StringBuffer sqlStr = new StringBuffer();
	        Sql sql = new Sql();
	        sqlStr.setLength(0);
	        sqlStr.append(" insert into dwlesb.biz_log");
	        sqlStr.append(" (id, czlx, ywdx, jbsj, jbr, ywsj, input, output, starttime, endtime) ");
	        sqlStr.append(" values ");
	        sqlStr.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
	        sql.setSql(sqlStr.toString());
	        sql.setString(1, id);
	        sql.setString(2, czlx);
	        sql.setString(3, ywdx);
	        sql.setDateTime(4, jbsj);
	        sql.setString(5, jbr);
	        String ywsj = serviceName;
	        // With serviceName "Order" and an empty operationName, the column holds "Order" rather
	        // than "Order.".
	        if(operationName != null && !"".equals(operationName)){
	        	ywsj = serviceName + "." + operationName;
	        }
	        sql.setString(6, ywsj);
	        sql.setString(7, xmlPara);
	        sql.setString(8, xmlResult);
	        sql.setDateTime(9, starttime);
	        sql.setDateTime(10, endTime);
	        sql.executeUpdate();
	        tm.commitWithoutStart();
		}catch(Exception e) {
			try {
				if (tm != null)
					tm.rollback();
			} catch (AppException e1) {
				e1.printStackTrace();
			}
		}
	}
	public static void logRecordNoTranscation(String czlx, String ywdx, String serviceName, String operationName, String xmlPara, String xmlResult, String jbr, Date jbsj, Date starttime, Date endTime) {
		Transaction tm = null;
		try {
			tm = TransactionManager.getTransaction();
			tm.begin();
			String id = UUID.randomUUID().toString();
			StringBuffer sqlStr = new StringBuffer();
			Sql sql = new Sql();
			sqlStr.setLength(0);
			sqlStr.append(" insert into dwlesb.biz_log");
			sqlStr.append(" (id, czlx, ywdx, jbsj, jbr, ywsj, input, output, starttime, endtime) ");
			sqlStr.append(" values ");
			sqlStr.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
			sql.setSql(sqlStr.toString());
			sql.setString(1, id);
			sql.setString(2, czlx);
			sql.setString(3, ywdx);
			sql.setDateTime(4, jbsj);
			sql.setString(5, jbr);
			// Unlike logRecord, the operation name is always appended, so an empty one gives
			// "Order." and a null one gives "Order.null".
			sql.setString(6, serviceName + "." + operationName);
			sql.setString(7, xmlPara);
			sql.setString(8, xmlResult);
			sql.setDateTime(9, starttime);
			sql.setDateTime(10, endTime);
			sql.executeUpdate();
			tm.commitWithoutStart();
		} catch (Exception e) {
			try {
				if (tm != null)
					tm.rollback();
			} catch (AppException e1) {
				e1.printStackTrace();
			}
		}
	}
}
