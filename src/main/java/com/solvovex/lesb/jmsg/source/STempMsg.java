/*
 * Writes new outgoing messages into the temp table, reads them back in seqid order for one sender
 * and target pair, and deletes them by seqid. insertNewTempMsg takes a seqid from a database
 * sequence and stores the message with zero failures. querySomeTempMsgSeqid returns the oldest
 * seqids for a TempControl, using rownum or limit depending on the database type, and the caller
 * moves them into the buffer with SBufferMsg.insertFromTempMsg.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.database.DatabaseSessionUtil;
import com.solvovex.lesb.jmsg.common.AppIdUtil;

import java.util.Date;

/**
 * 对应发送方临时消息表中的一条消息（即新消息）
 */
public class STempMsg {

	/** 
	 * 将一条新消息写入临时表中（j_sending_msg_temp）<br><br>
	 * 
	 * 根据序列dwlesb.j_sending_msg_seq生成消息的seqid <br>
	 * 消息摘要超过60个字节时，截取前30个字符 <br>
	 * 向消息临时表(j_sending_msg_temp)插入一条数据
	 * 
	 * @param sourceAppid 发送方的应用编号
	 * @param sourceJgtz 发送方的节点编号
	 * @param targetAppid 接收方的应用编号
	 * @param targetJgtz 接收方的节点编号
	 * @param msgType 消息类型
	 * @param msgAbstract 消息摘要
	 * @param msgContent 消息正文
	 * @return 返回消息的seqid，即消息在临时表中的主键值
	 * 
	 * @throws AppException 
	 */
	public static String insertNewTempMsg(String sourceAppid,
			String sourceJgtz,
			String targetAppid,
			String targetJgtz,
			String msgType,
			String msgAbstract,
			String msgContent
			)  throws AppException{
		// Taken from the database sequence and also returned, so the caller holds the row's key.
		String seqid = DBUtil.getSequence("dwlesb.j_sending_msg_seq");
		// 获取本实例的实际数据库ID
		String sourceActualDBID = AppIdUtil.getActrualDBID();
		Date msgCreateTime = new Date();
		// A new message starts with no failures, and its failure time and text are null.
		int failtimes=0;
		Date lastfailtime=null;
		String lastfailinfo=null;
		// getBytes uses the platform default charset, so the check depends on it. Example: 70
		// ASCII characters are 70 bytes and are cut to 30 characters, while 25 three-byte
		// characters are 75 bytes but keep all 25 because of Math.min.
		if (msgAbstract.getBytes().length > 60) {
			msgAbstract = msgAbstract.substring(0, Math.min(30, msgAbstract.length()));
		}
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" insert into dwlesb.j_sending_msg_temp ");
		sqlstr.append("        (seqid,        sourceappid, sourcejgtz,   targetappid, ");
		sqlstr.append("         targetjgtz,   msgtype,     msgabstract,  msgcreatetime, ");
		sqlstr.append("         msgcontent,   failtimes,   lastfailtime, lastfailinfo, ");
		sqlstr.append("         sourceactualdbid                                     ) ");
		sqlstr.append(" values (?,            ?,           ?,            ?, ");
		sqlstr.append("         ?,            ?,           ?,            ?, ");
		sqlstr.append("         ?, \t\t\t  ?,           ?,            ?, ");
		sqlstr.append("         ?                                                    ) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, seqid);
		sql.setString(2, sourceAppid);
		sql.setString(3, sourceJgtz);
		sql.setString(4, targetAppid);
		sql.setString(5, targetJgtz);
		sql.setString(6, msgType);
		sql.setString(7, msgAbstract);
		sql.setDateTime(8, msgCreateTime);
		// The message content is stored as a blob, and SBufferMsg reads it back with getBlob.
		sql.setBlob(9, msgContent);
		sql.setInt(10, failtimes);
		sql.setDateTime(11, lastfailtime);
		sql.setString(12, lastfailinfo);
		sql.setString(13, sourceActualDBID);
		sql.executeUpdate();
		return seqid;
	}
	
	/**
	 * 批量取得与指定控制数据对应的最先一定条数的新消息
	 * 
	 * @param control 控制数据
	 * @param handleMsgNumber 取得的消息条数
	 * @return 消息的seqid
	 * @throws AppException
	 */
	public static DataStore querySomeTempMsgSeqid(TempControl control ,int handleMsgNumber ) throws AppException{
		com.solvovex.framework.util.Sql sql = new com.solvovex.framework.util.Sql();
		StringBuffer sqlstr = new StringBuffer();
		// 0：使用rownum分页的数据库；1：使用limit分页的数据库
		if (DatabaseSessionUtil.getDBType() == 0) {
			sqlstr.append(" select seqid ");
			sqlstr.append("   from (select seqid ");
			sqlstr.append("           from dwlesb.j_sending_msg_temp ");
			sqlstr.append("          where sourceappid = ? ");
			sqlstr.append("            and sourceactualdbid = ? ");
			sqlstr.append("            and targetappid = ? ");
			sqlstr.append("            and targetjgtz = ? ");
			// The inner query orders by seqid before the outer rownum filter, so the first
			// handleMsgNumber rows are the oldest. Example: 120 waiting and 50 requested returns
			// the 50 lowest seqids.
			sqlstr.append("          order by seqid asc) ");
			sqlstr.append("  where rownum <= ? ");
		} else if (DatabaseSessionUtil.getDBType() == 1) {
			sqlstr.append(" select seqid ");
			sqlstr.append("   from (select seqid ");
			sqlstr.append("           from dwlesb.j_sending_msg_temp ");
			sqlstr.append("          where sourceappid = ? ");
			sqlstr.append("            and sourceactualdbid = ? ");
			sqlstr.append("            and targetappid = ? ");
			sqlstr.append("            and targetjgtz = ? ");
			// Databases that page with limit require the derived table to have an alias, hence t.
			sqlstr.append("          order by seqid asc) t ");
			sqlstr.append("  limit ? offset 0 ");
		}
		sql.setSql(sqlstr.toString());
		sql.setString(1, control.getSourceAppid());
		sql.setString(2, control.getSourceActualDBID());
		sql.setString(3, control.getTargetAppid());
		sql.setString(4, control.getTargetJgtz());
		// Parameter 5 is the row limit in both SQL forms.
		sql.setInt(5, handleMsgNumber);
		return sql.executeQuery();
	}
	
	/**
	 * Removes only the temp copy; the buffer row added by insertFromTempMsg is not touched.
	 */
	public static void deleteMsg(String seqid) throws AppException {
		Sql sql = new Sql();
		sql.setSql("delete from dwlesb.j_sending_msg_temp where seqid=?");
		sql.setString(1, seqid);
		sql.executeUpdate();
	}
}
