/*
 * Holds static SQL helpers for the dwlesb receive-buffer and receive-history tables.
 * checkAndReceivingMsgToBufferMsg validates a received DataObject and stamps its receive time, and
 * saveBufferMsg or saveMsgToHis then inserts it. The handling side uses three helpers in turn:
 * getAndLockNextBufferMsg locks the buffered message chained to a control record,
 * insertHisFromBuffer copies it into history, and deleteBufferMsg removes it from the buffer. No
 * method here opens or commits a transaction, so callers must group the calls themselves, as
 * RegularMsgListener does.
 */
package com.solvovex.lesb.jmsg.target;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.DateUtil;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.jmsg.exception.DBException;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;
import com.solvovex.lesb.jmsg.exception.NoMsgFoundException;

/**
 * 接收消息表和缓存消息表相互转换。
 */
public class ServerMsgConvert
{
	/**
	 * Prints the value DBUtil.getSequence returns for the receive-message sequence.
	 */
	public static void main(String[] args) throws AppException
	{

		System.out.println(DBUtil.getSequence("dwlesb.j_RECEIVING_MSG_SEQ"));

	}

	/**
	 * 从接收消息构造符合缓存消息格式的DataObject。
	 * @param receivingMsg
	 * @throws DBException
	 * @throws MessageFormatException
	 */
	public static void checkAndReceivingMsgToBufferMsg(DataObject receivingMsg,String targetappid,String targetjgtz) throws DBException, MessageFormatException
	{
		try
		{
			String sourceseqid = receivingMsg.getString("sourceseqid");
			// A whitespace-only id such as "  " is rejected the same way as a missing one.
			if (sourceseqid == null || "".equals(sourceseqid.trim()))
			{
				throw new MessageFormatException("消息格式错误：sourceseqid为空");
			}

			// The return values are discarded. These reads only let any AppException the getters
			// raise surface as a MessageFormatException.
			receivingMsg.getString("sourceappid");
			receivingMsg.getString("sourcejgtz");
			receivingMsg.getString("sourceactualdbid");
			receivingMsg.getString("msgtype");
			receivingMsg.getString("msgabstract");
			// msgcreatetime is read as a date, so it must be convertible by getDate, just as the
			// buffer insert later requires.
			receivingMsg.getDate("msgcreatetime");
			receivingMsg.getString("msgcontent");
			receivingMsg.getString("sourcelastseqid");
			// The receive time comes from the application clock; saveBufferMsg binds it as column
			// 12.
			receivingMsg.put("msgreceivetime", new java.util.Date());
		}
		catch (AppException e)
		{
			throw new MessageFormatException("检查并转换消息格式时出错：" + e.getMessage(), e);
		}
	}

	/**
	 * 消息保存到缓存表中。
	 * @param bufferMsg
	 * @throws AppException
	 */
	public static void saveBufferMsg(DataObject bufferMsg) throws AppException
	{
		// There are 12 columns and 12 placeholders, bound 1 to 12 in the same order. Adding a
		// column means changing all three in step.
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwlesb.j_receiving_msg_buffer  ");
		sqlstr.append("       ( sourceseqid,      sourceappid,          sourcejgtz,       sourceactualdbid,  ");
		sqlstr.append(" \t    targetappid,      targetjgtz,           msgtype,          msgabstract, ");
		sqlstr.append("  \t\tmsgcreatetime,    msgcontent,           sourcelastseqid,  msgreceivetime ) ");
		sqlstr.append(" values  ");
		sqlstr.append("        (   ?,                ?,                    ?,                   ?, ");
		sqlstr.append("            ?,                ?,                    ?,                   ?,  ");
		sqlstr.append(" \t\t   ?,           \t ?,              \t   ?,                   ? ) ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, bufferMsg.getString("sourceseqid"));
		sql.setString(2, bufferMsg.getString("sourceappid"));
		sql.setString(3, bufferMsg.getString("sourcejgtz"));
		sql.setString(4, bufferMsg.getString("sourceactualdbid"));
		sql.setString(5, bufferMsg.getString("targetappid"));
		sql.setString(6, bufferMsg.getString("targetjgtz"));
		sql.setString(7, bufferMsg.getString("msgtype"));
		sql.setString(8, bufferMsg.getString("msgabstract"));
		sql.setDateTime(9, bufferMsg.getDate("msgcreatetime"));
		// The message text is stored through setBlob. getAndLockNextBufferMsg reads it back with
		// getBlob and turns it into a string again.
		sql.setBlob(10, bufferMsg.getString("msgcontent"));
		sql.setString(11, bufferMsg.getString("sourcelastseqid"));
		sql.setDateTime(12,bufferMsg.getDate("msgreceivetime"));
	
		// A duplicate key fails here, and RegularMsgListener.saveBufferMsg turns that failure into
		// a RepeatException.
		sql.executeUpdate();
	}

	/**
	 * 保存消息至历史接收表。
	 * @param receivingMsg
	 * @throws AppException
	 */
	public static void saveMsgToHis(DataObject receivingMsg) throws AppException
	{
		// There are 15 columns. handleresult and lastfailinfo are taken from the DataObject, so
		// the caller must set them first.
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwlesb.j_receiving_msg_his  ");
		sqlstr.append(" \t(sourceseqid,   sourceappid,  sourcejgtz,      sourceactualdbid, ");
		sqlstr.append(" \t targetappid,   targetjgtz,   msgtype,         msgabstract,  ");
		sqlstr.append(" \t msgcreatetime, msgcontent,   sourcelastseqid, msgreceivetime,  ");
		sqlstr.append(" \t msghandletime, handleresult, lastfailinfo) ");
		sqlstr.append(" values  ");
		sqlstr.append("      (?,              ?,              ?,              ?,  ");
		sqlstr.append(" \t  ?,              ?,              ?,               ?, ");
		sqlstr.append("  \t  ?,           \t  ?,      \t\t  ?,               ?, ");
		sqlstr.append("  \t  ?,              ?,              ?   ) ");

		sql.setSql(sqlstr.toString());
		sql.setString(1,receivingMsg.getString("sourceseqid"));
		sql.setString(2,receivingMsg.getString("sourceappid"));
		sql.setString(3,receivingMsg.getString("sourcejgtz"));
		sql.setString(4,receivingMsg.getString("sourceactualdbid"));
		sql.setString(5,receivingMsg.getString("targetappid"));
		sql.setString(6,receivingMsg.getString("targetjgtz"));
		sql.setString(7,receivingMsg.getString("msgtype"));
		sql.setString(8,receivingMsg.getString("msgabstract"));
		sql.setDateTime(9,receivingMsg.getDate("msgcreatetime"));
		sql.setBlob(10,receivingMsg.getString("msgcontent"));
		sql.setString(11,receivingMsg.getString("sourcelastseqid"));
		sql.setDateTime(12,receivingMsg.getDate("msgreceivetime"));
		// Handling time is taken from the application clock here, whereas insertHisFromBuffer uses
		// DateUtil.getDBDate.
		sql.setDateTime(13,new java.util.Date());
		sql.setString(14,receivingMsg.getString("handleresult"));
		sql.setString(15,receivingMsg.getString("lastfailinfo"));
		
		sql.executeUpdate();
	}

	/*
  	消息处理管理类的操作
	*/
	/**
	 * 查找下一笔待处理的缓存消息。
	 * @param cvds 消息处理控制记录。
	 * @return 缓存消息。
	 */
	public static DataObject getAndLockNextBufferMsg(DataObject cvds) throws AppException,NoMsgFoundException
	{
		// FOR UPDATE NOWAIT makes Oracle lock the matched rows and fail at once, rather than wait,
		// when another session already holds them.
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" select sourceseqid, ");
		sqlstr.append("        sourceappid, ");
		sqlstr.append("        sourcejgtz, ");
		sqlstr.append("        sourceactualdbid, ");
		sqlstr.append("        targetappid, ");
		sqlstr.append("        targetjgtz, ");
		sqlstr.append("        msgtype, ");
		sqlstr.append("        msgabstract, ");
		sqlstr.append("        msgcreatetime, ");
		sqlstr.append("        msgcontent, ");
		sqlstr.append("        sourcelastseqid, ");
		sqlstr.append("        msgreceivetime, ");
		sqlstr.append("        failtimes, ");
		sqlstr.append("        lastfailtime, ");
		sqlstr.append("        lastfailinfo ");
		sqlstr.append("   from dwlesb.j_receiving_msg_buffer ");
		sqlstr.append("  where sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sqlstr.append("    and targetappid = ? ");
		sqlstr.append("    and targetjgtz = ? ");
		// The chain link is sourcelastseqid. With a control record whose LASTSOURCESEQID is "100",
		// the query picks the buffered message whose sourcelastseqid is "100", meaning the one the
		// source sent after message 100.
		sqlstr.append("    and sourcelastseqid = ?  for update nowait ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, cvds.getString("SOURCEAPPID"));
		sql.setString(2, cvds.getString("SOURCEACTUALDBID"));
		sql.setString(3, cvds.getString("TARGETAPPID"));
		sql.setString(4, cvds.getString("TARGETJGTZ"));
		sql.setString(5, cvds.getString("LASTSOURCESEQID"));
		DataStore vds = sql.executeQuery();

		// An empty result is signalled with NoMsgFoundException rather than a null return.
		if (vds.rowCount() == 0)
		{
			throw new NoMsgFoundException("未从数据库中找到匹配的待处理消息【" + cvds + "】");
		}
		
		// Only the first row is returned, even if several rows match.
		DataObject jmsg = vds.getRow(0);
		// The blob column is replaced in the row by its string form, so callers get the message
		// text directly.
		String msgContent = jmsg.getBlob("msgcontent");
		jmsg.put("msgcontent", msgContent);
		
		return jmsg;
	}

	/**
	 * 删除缓存表中的消息。
	 * @param bm 缓存消息。
	 * @throws AppException
	 */
	public static void deleteBufferMsg(DataObject bm) throws AppException
	{
		// The delete is keyed by sourceseqid, sourceappid and sourceactualdbid.
		// insertHisFromBuffer reads from this row, so the delete must come after it.
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" delete from dwlesb.j_receiving_msg_buffer ");
		sqlstr.append("  where sourceseqid = ? ");
		sqlstr.append("    and sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, bm.getString("SOURCESEQID"));
		sql.setString(2, bm.getString("SOURCEAPPID"));
		sql.setString(3, bm.getString("SOURCEACTUALDBID"));
		sql.executeUpdate();
	}

	/**
	 * 将缓存表中的消息插入历史表。
	 * @param bm 缓存消息。
	 * @throws AppException
	 */
	static void insertHisFromBuffer(DataObject bm) throws AppException
	{
		// INSERT ... SELECT copies the buffered row inside the database and sets handleresult to
		// '1'. Parameter 1 is the handling time and parameters 2 to 4 are the same three-column
		// key used by deleteBufferMsg.
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" insert into dwlesb.j_receiving_msg_his ");
		sqlstr.append("        (sourceseqid,      sourceappid,     sourcejgtz, ");
		sqlstr.append("         sourceactualdbid, targetappid,     targetjgtz, ");
		sqlstr.append("         msgtype,          msgabstract,     msgcreatetime, ");
		sqlstr.append("         msgcontent,       sourcelastseqid, msgreceivetime, ");
		sqlstr.append("         msghandletime,    handleresult,    failtimes, ");
		sqlstr.append("         lastfailinfo) ");
		sqlstr.append(" select  sourceseqid,      sourceappid,     sourcejgtz, ");
		sqlstr.append("         sourceactualdbid, targetappid,     targetjgtz, ");
		sqlstr.append("         msgtype,          msgabstract,     msgcreatetime, ");
		sqlstr.append("         msgcontent,       sourcelastseqid, msgreceivetime, ");
		sqlstr.append("         ?,          '1',             failtimes, ");
		sqlstr.append("         lastfailinfo ");
		sqlstr.append("   from dwlesb.j_receiving_msg_buffer ");
		sqlstr.append("  where sourceseqid = ? ");
		sqlstr.append("    and sourceappid = ? ");
		sqlstr.append("    and sourceactualdbid = ? ");
		sql.setSql(sqlstr.toString());
		// The handling time comes from the database clock rather than from new Date().
		sql.setDateTime(1, DateUtil.getDBDate());
		sql.setString(2, bm.getString("SOURCESEQID"));
		sql.setString(3, bm.getString("SOURCEAPPID"));
		sql.setString(4, bm.getString("SOURCEACTUALDBID"));
		sql.executeUpdate();
	}
}
