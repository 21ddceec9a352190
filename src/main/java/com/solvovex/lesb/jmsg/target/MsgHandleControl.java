/*
 * Maintains the receiving control rows in dwlesb.j_receiving_msg_control. There is one row per
 * source application, source database, target application and targetjgtz, and each holds the
 * sequence id of the last source message handled. checkAndCreateControlInfo makes sure such a row
 * exists, caching checked combinations in a static set so the table is consulted once per
 * combination per process. queryControlInfo lists a target's rows, getAndLockControl locks one row
 * for the caller's transaction, and updateControlInfo moves its lastsourceseqid forward after a
 * message is handled.
 */
package com.solvovex.lesb.jmsg.target;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.HashSet;
import java.util.Set;

public class MsgHandleControl {
	/**
	 * Holds genKey strings of combinations already found or inserted. Entries are never removed,
	 * so a row deleted from the table later is not recreated by this process.
	 */
	private static Set<String> msgControlInfo = new HashSet<String>();
	
	public static void checkAndCreateControlInfo(
			String jsourceappid, 
			String jsourceactualdbid, 
			String jtargetappid, 
			String jtargetjgtz,
			String jlastsourceseqid) throws AppException {
		String key = genKey(jsourceappid, jsourceactualdbid, jtargetappid, jtargetjgtz);
		
		if (msgControlInfo.contains(key)) {
			return;
		}
		
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" select lastsourceseqid ");
		sqlstr.append("   from dwlesb.j_receiving_msg_control ");
		sqlstr.append("  where sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sqlstr.append("    and targetappid = ? ");
		sqlstr.append("    and targetjgtz = ? ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, jsourceappid);
		sql.setString(2, jsourceactualdbid);
		sql.setString(3, jtargetappid);
		sql.setString(4, jtargetjgtz);
		DataStore vds = sql.executeQuery();
		// When the row already exists it is only cached, and jlastsourceseqid is not applied to
		// it.
		if (vds.rowCount() > 0) {
			msgControlInfo.add(key);
			return;
		}
		
		// jlastsourceseqid becomes the starting lastsourceseqid of the new row.
		createContorlInfo(jsourceappid, jsourceactualdbid, jtargetappid, jtargetjgtz, jlastsourceseqid);
		msgControlInfo.add(key);
		return;
	}

	private static String genKey(
			String jsourceappid, 
			String jsourceactualdbid, 
			String jtargetappid, 
			String jtargetjgtz){
		// Example: A, db1, B, g1 give "A_db1:B_g1".
		return jsourceappid + "_" + jsourceactualdbid + ":" + jtargetappid + "_" + jtargetjgtz;
	}

	private static void createContorlInfo(
			String jsourceappid,
			String jsourceactualdbid,
			String jtargetappid,
			String jtargetjgtz,
			String jlastsourceseqid) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" insert into dwlesb.j_receiving_msg_control  ");
		sqlstr.append("     (sourceappid, sourceactualdbid, targetappid,  targetjgtz, lastsourceseqid) ");
		sqlstr.append(" values (  ?,            ?,                    ?,         ? ,          ?) ");

		sql.setSql(sqlstr.toString());
		sql.setString(1, jsourceappid);
		sql.setString(2, jsourceactualdbid);
		sql.setString(3, jtargetappid);
		sql.setString(4, jtargetjgtz);
		sql.setString(5, jlastsourceseqid);
		sql.executeUpdate();
	}

	/**
	 * Returns only the four key columns. MsgHandleThread passes each row as the vdo of
	 * getAndLockControl.
	 */
	public static DataStore queryControlInfo(String targetAppid) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" select sourceappid, sourceactualdbid, targetappid, targetjgtz ");
		sqlstr.append("   from dwlesb.j_receiving_msg_control ");
		sqlstr.append("  where targetappid = ?  ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, targetAppid);
		return sql.executeQuery();
	}

	/**
	 * vdo must carry the keys read below (in any case).
	 */
	public static DataObject getAndLockControl(DataObject vdo) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" select sourceappid,sourceactualdbid,targetappid,targetjgtz,lastsourceseqid ");
		sqlstr.append("   from dwlesb.j_receiving_msg_control ");
		sqlstr.append("  where sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sqlstr.append("    and targetappid = ? ");
		// for update nowait holds the row lock until the caller's transaction ends. If another
		// session already holds the lock, the query fails at once instead of waiting.
		sqlstr.append("    and targetjgtz = ? for update nowait ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, vdo.getString("SOURCEAPPID"));
		sql.setString(2, vdo.getString("SOURCEACTUALDBID"));
		sql.setString(3, vdo.getString("TARGETAPPID"));
		sql.setString(4, vdo.getString("TARGETJGTZ"));
		
		DataStore vds = sql.executeQuery();
		// A missing row is an error rather than an empty result, so the caller's transaction does
		// not go on.
		if(vds.rowCount()==0){
			throw new AppException("未找到消息【"+vdo+"】的接收控制信息");
		}
		return vds.getRow(0);
	}

	/**
	 * bm must carry SOURCESEQID and the four key columns. The handled message's SOURCESEQID
	 * becomes the row's lastsourceseqid within the caller's transaction.
	 */
	public static void updateControlInfo(DataObject bm) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" update dwlesb.j_receiving_msg_control ");
		sqlstr.append("    set lastsourceseqid = ? ");
		sqlstr.append("  where sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sqlstr.append("    and targetappid = ? ");
		sqlstr.append("    and targetjgtz = ? ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, bm.getString("SOURCESEQID"));
		sql.setString(2, bm.getString("SOURCEAPPID"));
		sql.setString(3, bm.getString("SOURCEACTUALDBID"));
		sql.setString(4, bm.getString("TARGETAPPID"));
		sql.setString(5, bm.getString("TARGETJGTZ"));
		sql.executeUpdate();
	}
}
