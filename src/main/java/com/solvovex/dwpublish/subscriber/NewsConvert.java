/*
 * Static helpers that move news between the message format and the subscriber tables.
 * checkAndReceivingMsgToBufferMsg validates a received DataObject and stamps accepttime, then
 * saveBufferMsg inserts it into dwpublish.j_subscribe_news_buffer. saveNewsToHis copies a message
 * and its handling result into dwpublish.j_subscribe_news_his. getAndLockNextMsg fetches and
 * row-locks the buffered message that matches a control position. None of these methods begins or
 * commits a transaction, so the caller supplies one.
 */
package com.solvovex.dwpublish.subscriber;

import com.solvovex.dwpublish.exception.NoNewsFoundException;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.jmsg.exception.DBException;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;

import java.util.Date;

/**
 * 从网络提供的消息转换成业务系统需要处理的消息
 * <p>ClassName: NewsConvert </p>
 * <p>Description: 新闻转换 </p>
 */
public class NewsConvert {

	public static void checkAndReceivingMsgToBufferMsg(DataObject receivingNews,
			String targetAppid, String targetJgtz) throws DBException, MessageFormatException {
		try {
			String publishseqid = receivingNews.getString("publishseqid");
			// publishseqid must be non-blank. The other fields are read only for the AppException
			// a missing one raises, which becomes MessageFormatException; their values are
			// discarded.
			if( publishseqid == null || publishseqid.trim().isEmpty())
				throw new MessageFormatException("新闻格式错误：publishseqid为空");
			receivingNews.getString("publisherid");
			receivingNews.getString("publisherjgtz");
			receivingNews.getString("publisheractualdbid");
			receivingNews.getString("subscriberid");
			receivingNews.getString("subscriberjgtz");
			receivingNews.getString("newsname");
			receivingNews.getString("eventname");
			receivingNews.getString("newscontent");
			// newscreatetime must be readable as a date, because saveBufferMsg binds it with
			// setDateTime.
			receivingNews.getDate("newscreatetime");
			receivingNews.getString("publishlastseqid");
			
			// accepttime is set only after every check passes, so saveBufferMsg can bind it as
			// parameter 12.
			receivingNews.put("accepttime", new Date());
		} catch (AppException e) {
			throw new MessageFormatException("检查并转换消息格式时出错：" + e.getMessage(),e);
		}
	}

	/**
	 * The column list and the twelve bind positions must stay aligned. The message key
	 * newscreatetime fills the createtime column, and newscontent is bound as a blob from its
	 * string value.
	 */
	public static void saveBufferMsg(DataObject bufferNews)
			throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" insert into dwpublish.j_subscribe_news_buffer ");
		sqlstr.append("   (publishseqid,   \t\t\tpublisherid,    publisherjgtz, ");
		sqlstr.append("    publisheractualdbid,   \tsubscriberid,   subscriberjgtz,   newsname, ");
		sqlstr.append("    eventname,             \tnewscontent,    createtime,       publishlastseqid, ");
		sqlstr.append("    accepttime)  ");
		sqlstr.append("    values  ");
		sqlstr.append("    (?,                 \t\t?,                 \t?, \t\t\t\t\t\t");
		sqlstr.append("     ?,                      ?,                 \t?,                  ?, \t");
		sqlstr.append("     ?,                 \t\t?,           \t\t?,                  ?, \t");
		sqlstr.append("     ?) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, bufferNews.getString("publishseqid"));
		sql.setString(2, bufferNews.getString("publisherid"));
		sql.setString(3, bufferNews.getString("publisherjgtz"));
		sql.setString(4, bufferNews.getString("publisheractualdbid"));
		sql.setString(5, bufferNews.getString("subscriberid"));
		sql.setString(6, bufferNews.getString("subscriberjgtz"));
		sql.setString(7, bufferNews.getString("newsname"));
		sql.setString(8, bufferNews.getString("eventname"));
		sql.setBlob(9, bufferNews.getString("newscontent"));
		sql.setDateTime(10, bufferNews.getDate("newscreatetime"));
		sql.setString(11, bufferNews.getString("publishlastseqid"));
		sql.setDateTime(12, bufferNews.getDate("accepttime"));
		// A duplicate key fails here, and JNewsListener.saveBufferMsg turns that failure into
		// RepeatException.
		sql.executeUpdate();
		
	}

	/**
	 * Binds newscreatetime and accepttime as strings, and handletime as the moment of the insert.
	 * handleresult and lastfailinfo come from the message, so callers must put them first, as
	 * JNewsListener does for news meant for another system.
	 */
	public static void saveNewsToHis(DataObject receivingNews) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" insert into dwpublish.j_subscribe_news_his ");
		sqlstr.append("      (publishseqid, publisherid, publisherjgtz, publisheractualdbid,  ");
		sqlstr.append(" \t subscriberid, subscriberjgtz, newsname, eventname,  ");
		sqlstr.append(" \t newscontent, createtime, publishlastseqid, accepttime, ");
		sqlstr.append(" \t handleresult, handletime,  lastfailinfo) ");
		sqlstr.append(" values  ");
		sqlstr.append(" (?, ?, ?, ?, ");
		sqlstr.append("  ?, ?, ?, ?, ");
		sqlstr.append("  ?, ?, ?, ?,  ");
		sqlstr.append("  ?, ?, ?) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1,receivingNews.getString("PUBLISHSEQID"));
		sql.setString(2,receivingNews.getString("PUBLISHERID"));
		sql.setString(3,receivingNews.getString("PUBLISHERJGTZ"));
		sql.setString(4,receivingNews.getString("PUBLISHERACTUALDBID"));
		sql.setString(5,receivingNews.getString("SUBSCRIBERID"));
		
		sql.setString(6,receivingNews.getString("SUBSCRIBERJGTZ"));
		sql.setString(7,receivingNews.getString("NEWSNAME"));
		sql.setString(8,receivingNews.getString("EVENTNAME"));
		
		sql.setBlob(9, receivingNews.getString("newscontent"));
		
		sql.setString(10,receivingNews.getString("NEWSCREATETIME"));
		sql.setString(11,receivingNews.getString("PUBLISHLASTSEQID"));
		sql.setString(12,receivingNews.getString("ACCEPTTIME"));
		
		sql.setString(13,receivingNews.getString("HANDLERESULT"));
		sql.setDateTime(14, new Date());
		sql.setString(15,receivingNews.getString("LASTFAILINFO"));
		sql.executeUpdate();
	}
	
	/**
	 * 根据控制信息提供的<publisherid, publisheractualdbid, subscriberid, subscriberjgtz, lastsourceseqid>
	 * 组合获取到一条消息，并锁住该行。若不存在则抛出NoNewsFoundException异常
	 * <p>Title: getAndLockNextMsg</p>
	 * <p>Description: </p>
	 * @param cvds
	 * @return
	 * @throws AppException
	 * @throws NoNewsFoundException
	 */
	public static DataObject getAndLockNextMsg(DataStore cvds) throws AppException, NoNewsFoundException {
		// Reads only row 0 of cvds. Its lastsourceseqid value is matched against the buffer column
		// publishlastseqid, together with the four id columns.
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		
		sqlstr.append(" select publishseqid, ");
	    sqlstr.append("        publisherid, ");
	    sqlstr.append("        publisherjgtz, ");
	    sqlstr.append("        publisheractualdbid, ");
	    sqlstr.append("        subscriberid, ");
	    sqlstr.append("        subscriberjgtz, ");
	    sqlstr.append("        newsname, ");
	    sqlstr.append("        eventname, ");
	    sqlstr.append("        newscontent, ");
	    sqlstr.append("        createtime, ");
	    sqlstr.append("        publishlastseqid, ");
	    sqlstr.append("        accepttime, ");
	    sqlstr.append("        handlefailtimes, ");
	    sqlstr.append("        lastfailtime, ");
	    sqlstr.append("        lastfailinfo ");
	    sqlstr.append("   from dwpublish.j_subscribe_news_buffer ");
	    sqlstr.append("  where publisherid = ? ");
	    sqlstr.append("    and publisheractualdbid = ? ");
	    sqlstr.append("    and subscriberid = ? ");
	    sqlstr.append("    and subscriberjgtz = ? ");
	    // With nowait, a row already locked by another transaction fails at once instead of
	    // blocking. The lock lasts until the caller's transaction ends.
	    sqlstr.append("    and publishlastseqid = ?  for update nowait ");
		sql.setSql(sqlstr.toString());
		
		sql.setString(1, cvds.getString(0, "publisherid"));            // publisherid
		sql.setString(2, cvds.getString(0, "publisheractualdbid"));    // publisheractualdbid
		sql.setString(3, cvds.getString(0, "subscriberid"));           // subscriberid
		sql.setString(4, cvds.getString(0, "subscriberjgtz"));         // subscriberjgtz
		sql.setString(5, cvds.getString(0, "lastsourceseqid"));        // publishlastseqid
		DataStore vds = sql.executeQuery();
		
		// No matching row raises NoNewsFoundException. When several rows match, only the first is
		// returned.
		if( vds.rowCount() == 0 )
			throw new NoNewsFoundException("未从数据库中找到匹配的待处理消息");

		DataObject jmsg = vds.getRow(0);
		// Replaces the raw newscontent column value with the string that getBlob returns, under
		// the same key.
		String newsContent = jmsg.getBlob("newscontent");
		jmsg.put("newscontent", newsContent);
		return jmsg;
	}
	
}
