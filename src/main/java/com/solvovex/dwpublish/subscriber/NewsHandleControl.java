/*
 * Keeps dwpublish.j_subscribe_news_control, which has one row per publisher id, publisher db id,
 * subscriber id and subscriber jgtz, and whose lastsourceseqid holds the publishseqid of the last
 * message handled for that pair. checkAndCreateControlInfo makes sure a row exists, checking a
 * static in-memory key set before it queries or inserts. NewsHandleThread lists rows with
 * queryControlInfo, locks one with getAndLockControl inside each per-message transaction and
 * advances it with updateControlInfo.
 */
package com.solvovex.dwpublish.subscriber;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.HashSet;
import java.util.Set;

public class NewsHandleControl {
	/** 已经添加过的对照关系，用于减少数据库访问量。注意：这里没有考虑订阅者变更了发布者的情况（不考虑）。 */
	private static Set<String> newsControlInfo = new HashSet<String>();
	
	/**
	 * 新闻处理对照表中，添加一条对照关系。如果已经存在改对照关系，则不处理。
	 * @param npublisherid
	 * @param npublisheractualdbid
	 * @param nsubscriberid
	 * @param nsubscriberjgtz
	 * @param nlastsourceseqid 开始时处理完成的新闻的最大ID
	 * @throws AppException
	 */
	public static void checkAndCreateControlInfo(String npublisherid,
			String npublisheractualdbid, String nsubscriberid,
			String nsubscriberjgtz, String nlastsourceseqid) throws AppException {
		//检查是否在内存中已经存在了对照关系。
		String key = genKey(npublisherid, npublisheractualdbid, nsubscriberid, nsubscriberjgtz);
		// A hit skips both the query and the insert; nothing in this class removes a key, so the
		// set only grows for the life of the JVM.
		if(newsControlInfo.contains(key)){
			return; //在HashSet中已经存在了，不需要增加了。
		}
		
		//在数据库中查询是否已经存在对照关系。
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" select lastsourceseqid ");
		sqlstr.append("   from dwpublish.j_subscribe_news_control ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sqlstr.append("    and subscriberid = ? ");
		sqlstr.append("    and subscriberjgtz = ? ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, npublisherid);
		sql.setString(2, npublisheractualdbid);
		sql.setString(3, nsubscriberid);
		sql.setString(4, nsubscriberjgtz);
		
		DataStore vds = sql.executeQuery();
		// An existing row keeps its stored lastsourceseqid; nlastsourceseqid is only used when a
		// new row is inserted.
		if(vds.rowCount()>0){ //数据库中已经存在了
			newsControlInfo.add(key); //记录对照关系，增加到内存越快越高。
			return; //直接返回
		}
		
		//在数据库中添加新的对照关系。
		createContorlInfo(npublisherid, npublisheractualdbid,nsubscriberid, nsubscriberjgtz, nlastsourceseqid);
		// The key is cached only after the insert returns, so if createContorlInfo throws, the
		// next call queries the table again.
		newsControlInfo.add(key);
	}
	
	/**
	 * Joins the four ids into one string, e.g. (P1, DB1, S1, J1) gives P1_DB1:S1_J1.
	 */
	private static String genKey(String npublisherid,
			String npublisheractualdbid, String nsubscriberid,
			String nsubscriberjgtz) {
		return npublisherid+"_"+npublisheractualdbid+":"
				+nsubscriberid+"_"+nsubscriberjgtz;
	}

	private static void createContorlInfo(String npublisherid,
			String npublisheractualdbid, String nsubscriberid,
			String nsubscriberjgtz, String nlastsourceseqid) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" insert into dwpublish.j_subscribe_news_control ");
		sqlstr.append("     (publisherid, publisheractualdbid, subscriberid, ");
		sqlstr.append(" subscriberjgtz, lastsourceseqid) ");
		sqlstr.append(" values (  ?,            ?,                    ?,         ? ,          ?) ");
		
		sql.setSql(sqlstr.toString());
		
		sql.setString(1, npublisherid);
		sql.setString(2, npublisheractualdbid);
		sql.setString(3, nsubscriberid);
		sql.setString(4, nsubscriberjgtz);
		sql.setString(5, nlastsourceseqid);
		
		sql.executeUpdate();
	}

	/**
	 * Returns the four key columns of every control row of one subscriber, which are the fields
	 * getAndLockControl reads back from each row.
	 */
	public static DataStore queryControlInfo(String targetAppid) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" select publisherid, publisheractualdbid, subscriberid, subscriberjgtz ");
		sqlstr.append("   from dwpublish.j_subscribe_news_control ");
		sqlstr.append("  where subscriberid = ?  ");
		
		sql.setSql(sqlstr.toString());
		sql.setString(1, targetAppid);
		return sql.executeQuery();
	}

	/**
	 * Locks the control row that matches the four key fields of vdo with FOR UPDATE NOWAIT, so if
	 * another transaction already holds the row, the statement fails at once instead of waiting.
	 * NewsHandleThread calls it right after tm.begin() and hands the result to
	 * NewsConvert.getAndLockNextMsg.
	 */
	public static DataStore getAndLockControl(DataObject vdo) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" select * ");
		sqlstr.append("   from dwpublish.j_subscribe_news_control ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sqlstr.append("    and subscriberid = ? ");
		sqlstr.append("    and subscriberjgtz = ? for update nowait ");
		
		sql.setSql(sqlstr.toString());
		
		sql.setString(1, vdo.getString("publisherid"));
		sql.setString(2, vdo.getString("publisheractualdbid"));
		sql.setString(3, vdo.getString("subscriberid"));
		sql.setString(4, vdo.getString("subscriberjgtz"));
		return sql.executeQuery();
	}

	/**
	 * Sets progress to the handled message's publishseqid: after the message with publishseqid
	 * 120, the row holds 120. The key fields come from the same message row.
	 */
	public static void updateControlInfo(DataObject bm) throws AppException {
		Sql sql = new Sql();
		StringBuffer sqlstr = new StringBuffer();
		sqlstr.append(" update dwpublish.j_subscribe_news_control");
		sqlstr.append("    set lastsourceseqid = ? ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sqlstr.append("    and subscriberid = ? ");
		sqlstr.append("    and subscriberjgtz = ? ");
		
		sql.setSql(sqlstr.toString());
		
		sql.setString(1, bm.getString("publishseqid"));
		sql.setString(2, bm.getString("publisherid"));
		sql.setString(3, bm.getString("publisheractualdbid"));
		sql.setString(4, bm.getString("subscriberid"));
		sql.setString(5, bm.getString("subscriberjgtz"));
		
		sql.executeUpdate();
	}
	
}
