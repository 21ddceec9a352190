/*
 * Holds one row of dwlesb.j_sending_msg_tc, a message chain keyed by source appid, source actual
 * DB id, target appid and targetJgtz, with that chain's lastseqid. Static methods read a chain's
 * lastseqid, list all chains of one source, or insert a missing row; controlExistSet caches the
 * keys known to exist so repeat checks skip the query. The instance methods serve one transaction
 * in order: lockAndRefresh locks the row and reloads lastseqid, setLastseqid advances it in
 * memory, and update writes it back.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TempControl
{
	/**
	 * Keys built by genKey, added only after the row was found or inserted; this class never
	 * removes keys, and getControlExistSet hands out this same set.
	 */
	private static Set<String> controlExistSet = new HashSet<String>();

	private String sourceAppid;
	private String sourceActualDBID;
	private String targetAppid;
	private String targetJgtz;
	private String lastseqid;

	public TempControl(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz, String lastseqid)
	{
		this.sourceAppid = sourceAppid;
		this.sourceActualDBID = sourceActualDBID;
		this.targetAppid = targetAppid;
		this.targetJgtz = targetJgtz;

		this.lastseqid = lastseqid;
	}

	/**
	 * Throws AppException when no row matches all four key columns; otherwise returns lastseqid
	 * from the first row of the result.
	 */
	public static String getLinkedMsgTailSeqid(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz) throws AppException
	{
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select lastseqid ");
		sqlStr.append("   from dwlesb.j_sending_msg_tc ");
		sqlStr.append("  where sourceappid = ? ");
		sqlStr.append("    and sourceactualdbid = ? ");
		sqlStr.append("    and targetappid = ? ");
		sqlStr.append("    and targetjgtz = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, sourceAppid);
		sql.setString(2, sourceActualDBID);
		sql.setString(3, targetAppid);
		sql.setString(4, targetJgtz);
		DataStore vds = sql.executeQuery();
		if (vds.rowCount() == 0)
		{
			throw new AppException("不存在消息链【" + sourceAppid + ":" + sourceActualDBID + "->" + targetAppid + ":" + targetJgtz + "】");
		}
		return vds.getString(0, "lastseqid");
	}

	/**
	 * Builds one TempControl per row for this source, taking the source fields from the arguments;
	 * a source with no rows gives an empty list.
	 */
	public static List<TempControl> getControlList(String sourceAppid, String sourceActualDBID) throws AppException
	{
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select targetappid, targetjgtz, lastseqid ");
		sqlStr.append("   from dwlesb.j_sending_msg_tc ");
		sqlStr.append("  where sourceappid = ? ");
		sqlStr.append("    and sourceactualdbid = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, sourceAppid);
		sql.setString(2, sourceActualDBID);
		DataStore vds = sql.executeQuery();
		List<TempControl> controls = new ArrayList<TempControl>();
		for (int i = 0; i < vds.rowCount(); i++)
		{
			String targetAppid = vds.getString(i, "targetappid");
			String targetJgtz = vds.getString(i, "targetjgtz");
			String lastseqid = vds.getString(i, "lastseqid");
			controls.add(new TempControl(sourceAppid, sourceActualDBID, targetAppid, targetJgtz, lastseqid));
		}
		return controls;
	}

	/**
	 * 根据队列条件，检查相应的配置是否存在，不存在则创建一条默认配置
	 * 
	 * @throws AppException
	 */
	public static void checkOrCreateControl(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz) throws AppException
	{
		String key = genKey(sourceAppid, sourceActualDBID, targetAppid, targetJgtz);
		if (controlExistSet.contains(key)) // 如果集合中已经包含配置，则认为配置在数据库中存在
		{
			return;
		}
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select 1 ");
		sqlStr.append("   from dwlesb.j_sending_msg_tc ");
		sqlStr.append("  where sourceappid = ? ");
		sqlStr.append("    and sourceactualdbid = ? ");
		sqlStr.append("    and targetappid = ? ");
		sqlStr.append("    and targetjgtz = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, sourceAppid);
		sql.setString(2, sourceActualDBID);
		sql.setString(3, targetAppid);
		sql.setString(4, targetJgtz);
		DataStore vds = sql.executeQuery();
		if (vds.rowCount() == 0)
		{
			createControlInDB(sourceAppid, sourceActualDBID, targetAppid, targetJgtz);
		}
		controlExistSet.add(key);
	}

	private static void createControlInDB(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz) throws AppException
	{
		// A new chain starts from a fresh sequence value with its first digit set to 0, not from
		// an existing seqid.
		String lastseqid = genLastSeqid(sourceAppid, sourceActualDBID, targetAppid, targetJgtz);
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwlesb.j_sending_msg_tc ");
		sqlstr.append("        (sourceappid, sourceactualdbid, targetappid, ");
		sqlstr.append("         targetjgtz,  lastseqid) ");
		sqlstr.append(" values (?,           ?,                ?, ");
		sqlstr.append("         ?,           ?) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, sourceAppid);
		sql.setString(2, sourceActualDBID);
		sql.setString(3, targetAppid);
		sql.setString(4, targetJgtz);
		sql.setString(5, lastseqid);
		sql.executeUpdate();
	}

	public void lockAndRefresh() throws AppException
	{
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select lastseqid ");
		sqlStr.append("   from dwlesb.j_sending_msg_tc ");
		sqlStr.append("  where sourceappid = ? ");
		sqlStr.append("    and sourceactualdbid = ? ");
		sqlStr.append("    and targetappid = ? ");
		sqlStr.append("    and targetjgtz = ? ");
		// Locks the row for the caller's transaction; nowait makes the query fail at once with a
		// database error if another transaction holds the lock, and that exception reaches the
		// caller.
		sqlStr.append("    for update nowait ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, sourceAppid);
		sql.setString(2, sourceActualDBID);
		sql.setString(3, targetAppid);
		sql.setString(4, targetJgtz);
		DataStore vds = sql.executeQuery();
		if (vds.rowCount() == 0)
		{
			throw new AppException("未找到【" + this.toString() + "】的控制信息");
		}
		// Replaces the in-memory lastseqid, for example one read earlier by getControlList, with
		// the value current under the lock.
		lastseqid = vds.getString(0, "lastseqid");
	}

	public static String genKey(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz)
	{
		// Example: ("A", "D1", "B", "J") gives "A_D1:B_J".
		return sourceAppid + "_" + sourceActualDBID + ":" + targetAppid + "_" + targetJgtz;
	}

	private static String genLastSeqid(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz) throws AppException // 取全局的同一序列，所以与参数未必有实际用处，仅作代码中的标识
	{
		// The parameters are not used; e.g. a sequence value "512345" becomes "012345", keeping
		// its length.
		return "0" + DBUtil.getSequence("dwlesb.j_sending_msg_seq").substring(1); // 序列值首位替换为0
	}

	/**
	 * Writes the in-memory lastseqid to the row matching the four key columns; it does not commit,
	 * so it belongs to the caller's transaction.
	 */
	public void update() throws AppException
	{
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" update dwlesb.j_sending_msg_tc ");
		sqlStr.append("    set lastseqid = ? ");
		sqlStr.append("  where sourceappid = ? ");
		sqlStr.append("    and sourceactualdbid = ? ");
		sqlStr.append("    and targetappid = ? ");
		sqlStr.append("    and targetjgtz = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, lastseqid);
		sql.setString(2, sourceAppid);
		sql.setString(3, sourceActualDBID);
		sql.setString(4, targetAppid);
		sql.setString(5, targetJgtz);
		sql.executeUpdate();
	}

	public String toString()
	{
		return "sourceAppid:" + sourceAppid + ",sourceActualDBID:" + sourceActualDBID + ",targetAppid:" + targetAppid + ",targetJgtz:" + targetJgtz + ",lastseqid:" + lastseqid;
	}

	public String getLastseqid()
	{
		return lastseqid;
	}

	public void setLastseqid(String lastseqid)
	{
		this.lastseqid = lastseqid;
	}

	public static Set<String> getControlExistSet()
	{
		return controlExistSet;
	}

	public String getSourceAppid()
	{
		return sourceAppid;
	}

	public String getSourceActualDBID()
	{
		return sourceActualDBID;
	}

	public String getTargetAppid()
	{
		return targetAppid;
	}

	public String getTargetJgtz()
	{
		return targetJgtz;
	}

}
