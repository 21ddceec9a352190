/*
 * Manages the staging table dwpublish.j_publish_news_temp. insertNewTempNews turns a news
 * DataObject into XML, rejects content that is too large and stores it under a new sequence id. On
 * the transfer side, querySomeTempNewsSeqid reads a publisher's oldest seqids, insertFromTempNews
 * copies each one into dwpublish.j_publish_news_buffer, and deleteNews removes it. The copy and
 * the delete are separate statements, so a caller that needs them to succeed or fail together must
 * run them in one transaction, as the temp-to-buffer thread does.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.framework.util.database.DatabaseSessionUtil;
import com.solvovex.lesb.jmsg.common.AppIdUtil;

import java.util.Date;

public class PTempNews {
	/**
	 * Removes one temp row by seqid; an unknown seqid affects no row and raises nothing here.
	 */
	public static void deleteNews(String seqid) throws AppException {
		Sql sql = new Sql();
		sql
				.setSql("delete from dwpublish.j_publish_news_temp where seqid=?");
		sql.setString(1, seqid);
		sql.executeUpdate();
	}

	/**
	 * 发布新消息，写入temp表
	 * <p>
	 * 新闻：【newsContent】中不要包含业务内容不相关的字段。请使用最简数据原则
	 * 
	 * @param publisherid
	 * @param newsName
	 * @param eventName
	 * @param newsContent
	 * @throws AppException
	 */
	public static void insertNewTempNews(String publisherid, String newsName,
			String eventName, DataObject newsContent) throws AppException {
		String seqid = DBUtil.getSequence("dwpublish. j_publish_news_seq");
		// Both publisherjgtz and publisheractualdbid are filled from the same AppIdUtil call.
		String publisherJgtz = AppIdUtil.getActrualDBID();
		String publisherActualDBID = AppIdUtil.getActrualDBID();
		Date createTime = new Date();
		// The size check below runs on this XML text, so the limit applies to the serialized form
		// and not to the DataObject.
		String strNewsContent = XMLUtil.DataObjectToXmlString(newsContent);
		// 插入消息之前，检查消息内容的大小，过大的消息不允许发送。
		checkNewOverSize(publisherid, newsName, eventName, strNewsContent);
		// A new row starts with no failures: failtimes is 0 and the failure time and info are
		// null.
		int failtimes = 0;
		Date lastfailtime = null;
		String lastfailinfo = null;

		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwpublish.j_publish_news_temp ");
		sqlstr
				.append("        (seqid,     publisherid,  publisherjgtz, publisheractualdbid, ");
		sqlstr
				.append("         newsname,  eventname,    newscontent,   createtime, ");
		sqlstr
				.append("         failtimes, lastfailtime, lastfailinfo) ");
		sqlstr
				.append(" values (?,         ?,            ?,             ?, 	");
		sqlstr.append("         ?,         ?,            ?,  			?, 	");
		sqlstr.append("         ?,         ?,            ?) 				");
		sql.setSql(sqlstr.toString());
		sql.setString(1, seqid);
		sql.setString(2, publisherid);
		sql.setString(3, publisherJgtz);
		sql.setString(4, publisherActualDBID);
		sql.setString(5, newsName);
		sql.setString(6, eventName);
		// The XML content is bound as a blob, not as a plain string.
		sql.setBlob(7, strNewsContent);
		sql.setDateTime(8, createTime);
		sql.setInt(9, failtimes);
		sql.setDateTime(10, lastfailtime);
		sql.setString(11, lastfailinfo);
		sql.executeUpdate();
	}

	/**
	 * 查询temp表中若干消息,并按照seqid排序
	 * 
	 * @param publisherid
	 * @param publisheractualdbid
	 * @param maxRow
	 * @return
	 * @throws AppException
	 */
	public static DataStore querySomeTempNewsSeqid(String publisherid,
			String publisheractualdbid, int maxRow)
			throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlStr = new StringBuffer();
		// Database type 0 applies a rownum filter to an ordered subquery and type 1 uses
		// limit/offset; both return the lowest seqids in ascending order, never more than maxRow
		// rows.
		if (DatabaseSessionUtil.getDBType() == 0) {
			sqlStr.append(" select seqid ");
			sqlStr.append("   from (select seqid ");
			sqlStr.append("           from dwpublish.j_publish_news_temp ");
			sqlStr
					.append("          where publisherid = ? and publisheractualdbid = ? ");
			sqlStr.append("          order by seqid asc) ");
			sqlStr.append("  where rownum < ? ");
		} else if (DatabaseSessionUtil.getDBType() == 1) {
			sqlStr.append(" select seqid ");
			sqlStr.append("   from (select seqid ");
			sqlStr.append("           from dwpublish.j_publish_news_temp ");
			sqlStr
					.append("          where publisherid = ? and publisheractualdbid = ? ");
			sqlStr.append("          order by seqid asc) t ");
			sqlStr.append("  limit ? offset 0 ");
		}
		sql.setSql(sqlStr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisheractualdbid);
		sql.setInt(3, maxRow);
		return sql.executeQuery();
	}

	private static void checkNewOverSize(String publisherid, String newsName,
			String eventName, String msgcontents) throws AppException {
		// getBytes uses the platform default charset, so the byte count for non-ASCII text depends
		// on that charset.
		byte[] bytemsgcontents = msgcontents.getBytes();
		// Content of 9999360 bytes or more is rejected before any insert: for example, 9999359
		// bytes passes and 9999360 throws.
		if (bytemsgcontents.length >= 9999360) {
			throw new AppException("【" + publisherid + "】出版的【" + newsName
					+ ":" + eventName + "】的新闻过大，已经超过了9765K，请检查");
		}
	}

	/**
	 * Copies one temp row into the buffer table with a single insert-select, adding a lastseqid
	 * column that the caller sets to the seqid moved just before, so each buffer row records its
	 * predecessor.
	 */
	public static void insertFromTempNews(String seqid, String lastseqid)
			throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwpublish.j_publish_news_buffer ");
		sqlstr.append("   (seqid, ");
		sqlstr.append("    publisherid, ");
		sqlstr.append("    publisherjgtz, ");
		sqlstr.append("    publisheractualdbid, ");
		sqlstr.append("    newsname, ");
		sqlstr.append("    eventname, ");
		sqlstr.append("    newscontent, ");
		sqlstr.append("    createtime, ");
		sqlstr.append("    lastseqid) ");
		sqlstr.append("   select seqid, ");
		sqlstr.append("          publisherid, ");
		sqlstr.append("          publisherjgtz, ");
		sqlstr.append("          publisheractualdbid, ");
		sqlstr.append("          newsname, ");
		sqlstr.append("          eventname, ");
		sqlstr.append("          newscontent, ");
		sqlstr.append("          createtime, ");
		// The first bind value becomes the lastseqid column of the copied row.
		sqlstr.append("          ? lastseqid ");
		sqlstr.append("     from dwpublish.j_publish_news_temp ");
		sqlstr.append("    where seqid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, lastseqid);
		sql.setString(2, seqid);
		// Zero inserted rows means no temp row has that seqid; throwing an AppException here lets
		// the caller roll back its transaction.
		if (sql.executeUpdate() == 0)
			throw new AppException("未从新闻temp表中找到新闻【" + seqid + "】");
	}
}
