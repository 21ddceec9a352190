/*
 * Tracks, for each pair of publisher id and actual database id, the row of
 * dwpublish.j_publish_news_bc that holds the last seqid read from the news buffer.
 * checkOrCreateBufferControl makes sure that row exists and records the pair in a static set, so
 * the lookup runs once per pair in this JVM. getBufferControl loads the row into an instance. On
 * an instance, lockAndRefresh locks the row and reloads lastSeqid inside the caller's transaction,
 * getNextBufferNews reads the buffer entry that follows lastSeqid, setLastSeqid moves the
 * in-memory value, and updateLastSeqid writes it back.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.dwpublish.exception.NoNewsFoundException;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.HashSet;
import java.util.Set;

public class PBufferNewsControl {
	/**
	 * Keys from genKey for pairs already known to have a control row; no code here removes
	 * entries, so while a key stays cached this class never queries or inserts that row again.
	 */
	private static Set<String> controlExistSet = new HashSet<String>();

	private String publisherid;
	private String publisherActualDBID;
	private String lastSeqid;

	/**
	 * Builds from a row with the publisherid, publisheractualdbid and lastseqid columns, as
	 * selected by getBufferControl.
	 */
	private PBufferNewsControl(DataObject control) throws AppException {
		publisherid = control.getString("publisherid");
		publisherActualDBID = control.getString("publisheractualdbid");
		lastSeqid = control.getString("lastseqid");
	}

	/**
	 * 控制表存在性标记。取控制表的buffer之前，需要首先检查存在性。
	 * 
	 * @param publisherid
	 * @param publisheractualdbid
	 * @param lastSeqid
	 * @throws AppException
	 */
	public static void checkOrCreateBufferControl(String publisherid,
			String publisheractualdbid, String lastSeqid) throws AppException {
		String key = genKey(publisherid, publisheractualdbid);
		// A cached key skips both the query and the insert.
		if (controlExistSet.contains(key))
			return;
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" select lastseqid ");
		sqlstr.append("   from dwpublish.j_publish_news_bc ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisheractualdbid);
		DataStore vds = sql.executeQuery();
		// An existing row is left as it is, and its lastseqid is not overwritten with the
		// argument.
		if (vds.rowCount() != 0) {
			controlExistSet.add(key);
			return;
		}
		// Reuses the buffer and the Sql object for the insert, and the given lastSeqid seeds the
		// new row.
		sqlstr.setLength(0);
		sqlstr.append(" insert into dwpublish.j_publish_news_bc ");
		sqlstr.append("        (publisherid, publisheractualdbid, lastseqid) ");
		sqlstr.append(" values (?, ?, ?) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisheractualdbid);
		sql.setString(3, lastSeqid);
		sql.executeUpdate();
		controlExistSet.add(key);
	}

	private static String genKey(String publisherid, String publisherActualDBID) {
		// For publisher "A" and database "X" the key is "A_X".
		return publisherid + "_" + publisherActualDBID;
	}

	public static PBufferNewsControl getBufferControl(String publisherid,
			String publisherActualDBID) throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr
				.append(" select publisherid, publisheractualdbid, lastseqid ");
		sqlStr.append("   from dwpublish.j_publish_news_bc ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		DataStore vds = sql.executeQuery();
		// When there is no control row the method returns null rather than throwing, so callers
		// must check for it.
		if (vds.rowCount() == 0)
			return null;
		return new PBufferNewsControl(vds.getRow(0));
	}

	public PBufferNews getNextBufferNews() throws NoNewsFoundException,
			AppException {
		// Passes the current in-memory lastSeqid, so call lockAndRefresh or setLastSeqid first if
		// that value may be stale.
		return PBufferNews.getOneNewsByLastSeqid(lastSeqid);
	}

	public void updateLastSeqid() throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" update dwpublish.j_publish_news_bc");
		sqlStr.append("    set lastseqid = ? ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");

		sql.setSql(sqlStr.toString());
		// Binds the in-memory value, so setLastSeqid must run before this call for a new position
		// to be stored.
		sql.setString(1, lastSeqid);
		sql.setString(2, publisherid);
		sql.setString(3, publisherActualDBID);
		sql.executeUpdate();
	}

	/**
	 * 以select for update nowait锁定控制记录，并刷新lastSeqid。
	 * 
	 * @throws AppException
	 */
	public void lockAndRefresh() throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr
				.append(" select publisherid, publisheractualdbid, lastseqid ");
		sqlStr.append("   from dwpublish.j_publish_news_bc ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");
		// With nowait, the select fails at once instead of blocking when another session holds the
		// row, and the lock lasts until the surrounding transaction ends.
		sqlStr.append("    for update nowait ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		DataStore vds = sql.executeQuery();
		// Only lastSeqid is refreshed; publisherid and publisherActualDBID keep their current
		// values.
		lastSeqid = vds.getString(0, "lastseqid");
	}

	public void setLastSeqid(String seqid) {
		lastSeqid = seqid;
	}

	public String getPublisherid() {
		return publisherid;
	}

	public void setPublisherid(String publisherid) {
		this.publisherid = publisherid;
	}

	public String getPublisherActualDBID() {
		return publisherActualDBID;
	}

	public void setPublisherActualDBID(String publisherActualDBID) {
		this.publisherActualDBID = publisherActualDBID;
	}

	public String getLastSeqid() {
		return lastSeqid;
	}

	@Override
	public String toString() {
		return "{publisherid:" + publisherid + ",publisherActualDBID:"
				+ publisherActualDBID + ",lastSeqid:" + lastSeqid + "}";
	}

}
