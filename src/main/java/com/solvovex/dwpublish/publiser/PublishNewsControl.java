/*
 * Reads, creates and updates rows of dwpublish.j_publish_news_control. There is one row for each
 * publisher, actual database id, subscriber id and subscriber jgtz, and it records the last seqid
 * delivered to that subscriber. getOrCreatePublishNewsControlList finds the subscribers of a news
 * name through NewsSubscriber, then loads each subscriber's row or inserts a new one seeded with
 * the given lastSeqid. Inside a transaction, an instance can lock its row and reload
 * lastSuccessSeqid with lockAndRefresh; updateLastSeqid then stores a new position together with
 * the instance's failure time and failure text.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 出版者所发布新闻面向某一订阅者的控制信息，对应dwpublish.j_publish_news_control表的一条记录。
 */
public class PublishNewsControl {
	private String publisherid;
	private String publisherActualDBID;
	private String subscriberid;
	private String subscriberJgtz;
	/**
	 * Last delivered seqid held in memory; setLastSuccessSeqid changes only this field, and
	 * updateLastSeqid writes its argument rather than this field.
	 */
	private String lastSuccessSeqid;
	/**
	 * The failure time and text are set only by the constructor and are written back unchanged by
	 * updateLastSeqid.
	 */
	private Date currentFailTime;
	private String currentFailInfo;

	public PublishNewsControl(String publisherid, String publisherActualDBID,
			String subscriberid, String subscriberJgtz,
			String lastSuccessSeqid, String currentFailSeqid, int failTimes,
			Date currentFailTime, String currentFailInfo) {
		this.publisherid = publisherid;
		this.publisherActualDBID = publisherActualDBID;
		this.subscriberid = subscriberid;
		this.subscriberJgtz = subscriberJgtz;
		this.lastSuccessSeqid = lastSuccessSeqid;
		this.currentFailTime = currentFailTime;
		this.currentFailInfo = currentFailInfo;
	}

	/**
	 * 以select for update nowait锁定控制记录，并刷新lastSuccessSeqid。
	 * 
	 * @throws AppException
	 */
	public void lockAndRefresh() throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select lastsuccessseqid, ");
		sqlStr.append("        currentfailseqid, ");
		sqlStr.append("        failtimes, ");
		sqlStr.append("        currentfailtime, ");
		sqlStr.append("        currentfailinfo ");
		sqlStr.append("   from dwpublish.j_publish_news_control ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");
		sqlStr.append("    and subscriberid = ? ");
		sqlStr.append("    and subscriberjgtz = ? ");
		// nowait makes the lock attempt fail at once if another session already holds this
		// subscriber's row.
		sqlStr.append("    for update nowait ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		sql.setString(3, subscriberid);
		sql.setString(4, subscriberJgtz);
		DataStore vds = sql.executeQuery();
		// Only lastSuccessSeqid is taken from the locked row; the other selected columns leave the
		// instance unchanged.
		lastSuccessSeqid = vds.getString(0, "lastsuccessseqid");
	}

	/**
	 * Loads the control row for the four keys without locking it. When there is no row, it inserts
	 * one and builds the instance from the same values instead of reading the row again.
	 */
	private static PublishNewsControl getOrCreatePublishNewsControl(
			String publisherid, String publisherActualDBID,
			String subscriberid, String subscriberJgtz, String lastSeqid) throws AppException {

		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select lastsuccessseqid, ");
		sqlStr.append("        currentfailseqid, ");
		sqlStr.append("        failtimes, ");
		sqlStr.append("        currentfailtime, ");
		sqlStr.append("        currentfailinfo ");
		sqlStr.append("   from dwpublish.j_publish_news_control ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");
		sqlStr.append("    and subscriberid = ? ");
		sqlStr.append("    and subscriberjgtz = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		sql.setString(3, subscriberid);
		sql.setString(4, subscriberJgtz);
		DataStore vds = sql.executeQuery();
		// A missing row is created with lastSeqid as its last success seqid, zero failures and
		// null failure fields.
		if (vds.rowCount() == 0) {

			createPublishNewsControl(publisherid,
					publisherActualDBID, subscriberid, subscriberJgtz, lastSeqid);

			return new PublishNewsControl(publisherid,
					publisherActualDBID, subscriberid, subscriberJgtz, lastSeqid, null, 0,
					null, null);
		}
		String lastSuccessSeqid = vds.getString(0, "lastsuccessseqid");
		String currentFailSeqid = vds.getString(0, "currentfailseqid");
		int failTimes = vds.getInt(0, "failtimes");
		Date currentFailTime = vds.getDate(0, "currentfailtime");
		String currentFailInfo = vds.getString(0, "currentfailinfo");
		return new PublishNewsControl(publisherid, publisherActualDBID,
				subscriberid, subscriberJgtz, lastSuccessSeqid, currentFailSeqid,
				failTimes, currentFailTime, currentFailInfo);
	}

	/**
	 * Inserts a new row in which the fail seqid, fail time and fail info are bound as null and
	 * failtimes as 0.
	 */
	private static void createPublishNewsControl(String publisherid,
			String publisherActualDBID, String subscriberid,
			String subscriberJgtz, String lastSeqid) throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwpublish.j_publish_news_control ");
		sqlstr
				.append("        (publisherid,      publisheractualdbid, subscriberid, subscriberjgtz, ");
		sqlstr
				.append("         lastsuccessseqid, currentfailseqid,  failtimes,    currentfailtime, ");
		sqlstr.append("         currentfailinfo) ");
		sqlstr
				.append(" values (?,                ?,                 ?,            ?, ");
		sqlstr
				.append("         ?,                ?,                 ?,            ?, ");
		sqlstr.append("         ?) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		sql.setString(3, subscriberid);
		sql.setString(4, subscriberJgtz);
		sql.setString(5, lastSeqid);
		sql.setString(6, null);
		sql.setInt(7, 0);
		sql.setDateTime(8, null);
		sql.setString(9, null);
		sql.executeUpdate();
	}

	public String getLastSuccessSeqid() {
		return lastSuccessSeqid;
	}

	public void setLastSuccessSeqid(String lastSuccessSeqid) {
		this.lastSuccessSeqid = lastSuccessSeqid;
	}

	/**
	 * Stores the given seqid, not the field, so also call setLastSuccessSeqid if the instance must
	 * reflect it. The failure time and info columns are overwritten with the instance's values,
	 * which are null for a control that was just created.
	 */
	public void updateLastSeqid(String lastSuccessSeqid) throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" update dwpublish.j_publish_news_control");
		sqlStr.append("    set lastsuccessseqid = ?, ");
		sqlStr.append("        currentfailtime = ?, ");
		sqlStr.append("        currentfailinfo = ? ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");
		sqlStr.append("    and subscriberid = ? ");
		sqlStr.append("    and subscriberjgtz = ? ");

		sql.setSql(sqlStr.toString());
		sql.setString(1, lastSuccessSeqid);
		sql.setDateTime(2, currentFailTime);
		sql.setString(3, currentFailInfo);
		sql.setString(4, publisherid);
		sql.setString(5, publisherActualDBID);
		sql.setString(6, subscriberid);
		sql.setString(7, subscriberJgtz);
		sql.executeUpdate();
	}

	public String getPublisherid() {
		return publisherid;
	}

	public String getPublisherActualDBID() {
		return publisherActualDBID;
	}

	public String getSubscriberid() {
		return subscriberid;
	}

	public String getSubscriberJgtz() {
		return subscriberJgtz;
	}

	/**
	 * 取得（不存在则创建）publisherid和publisherJgtz下，订阅了给定新闻的各订阅者的控制表记录。
	 * 
	 * @param publisherid
	 * @param publisherJgtz
	 * @param publisherActualDBID
	 * @param newsName
	 * @param lastSeqid
	 * @return
	 * @throws AppException
	 */
	public static List<PublishNewsControl> getOrCreatePublishNewsControlList(
			String publisherid, String publisherJgtz,
			String publisherActualDBID, String newsName, String lastSeqid) throws AppException {
		// 先寻找出满足当前条件的订阅者表
		DataStore subscriberList = NewsSubscriber.findNewsSubscribe(
				publisherid, publisherJgtz, newsName);
		// Builds one control per subscriber row, in the order NewsSubscriber returns them; with no
		// subscribers the list is empty and nothing is inserted.
		List<PublishNewsControl> pncs = new ArrayList<PublishNewsControl>(
				subscriberList.rowCount());
		for (int i = 0; i < subscriberList.rowCount(); i++) {
			String subscriberid = subscriberList.getString(i, "subscriberid");
			String subscriberJgtz = subscriberList.getString(i,
					"subscriberjgtz");
			// Subscribers that already have a row keep their stored lastsuccessseqid; lastSeqid is
			// used only for subscribers that had no row.
			PublishNewsControl control = getOrCreatePublishNewsControl(
					publisherid, publisherActualDBID, subscriberid, subscriberJgtz, lastSeqid);
			pncs.add(control);
		}
		return pncs;
	}
}
