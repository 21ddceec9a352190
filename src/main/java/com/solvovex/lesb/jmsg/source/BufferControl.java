/*
 * Reads and writes rows of dwlesb.j_sending_msg_control, one per source appid, source actual DB
 * id, target appid and target jgtz, each holding a lastseqid. getBufferControls loads every row
 * for one source without locking. lockAndRefresh locks one row with select for update nowait and
 * reloads its lastseqid. getNextBufferMsg passes that seqid to SBufferMsg.getOneMsgByLastSeqid,
 * and the update methods write a seqid back. The row lock lasts until the surrounding database
 * transaction ends. checkOrCreateBufferControl inserts a missing row and remembers known keys in a
 * static set, so repeat calls skip the database.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.jmsg.exception.NoMsgFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BufferControl
{
    /**
     * Keys built by genKey for rows known to exist. Entries are added and never removed, so a row
     * deleted from the table is not re-inserted by this process.
     */
    private static Set<String> controlExistSet = new HashSet<String>();

    private String sourceAppid;
    private String sourceActualDBID;
    private String targetAppid;
    private String targetJgtz;
    private String lastSeqid;

    /**
     * Private: instances come only from the rows loaded by getBufferControls.
     */
    private BufferControl(DataObject control) throws AppException
    {
        sourceAppid = control.getString("sourceAppid");
        sourceActualDBID = control.getString("sourceActualDBID");
        targetAppid = control.getString("targetAppid");
        targetJgtz = control.getString("targetJgtz");
        lastSeqid = control.getString("lastSeqid");
    }

    /**
     * Returns one control per row for the source, in query order, or an empty list when none
     * match.
     */
    public static List<BufferControl> getBufferControls(String sourceAppid, String sourceActualDBID) throws AppException
    {
        StringBuffer sqlStr = new StringBuffer();
        Sql sql = new Sql();

        sqlStr.append(" select sourceappid, sourceactualdbid, targetappid, targetjgtz, lastseqid ");
        sqlStr.append("   from dwlesb.j_sending_msg_control ");
        sqlStr.append("  where sourceappid = ? ");
        sqlStr.append("    and sourceactualdbid = ? ");

        sql.setSql(sqlStr.toString());
        sql.setString(1, sourceAppid);
        sql.setString(2, sourceActualDBID);

        DataStore vds = sql.executeQuery();

        List<BufferControl> bcs = new ArrayList<BufferControl>();

        for (int i = 0; i < vds.rowCount(); i++)
        {
            DataObject control = vds.getRow(i);
            bcs.add(new BufferControl(control));
        }

        return bcs;
    }

    /**
     * With nowait, the select fails at once if another transaction holds the row lock, instead of
     * waiting. An update run in the same transaction writes while this lock is still held.
     */
    public void lockAndRefresh() throws AppException
    {
        StringBuffer sqlStr = new StringBuffer();
        Sql sql = new Sql();

        sqlStr.append(" select lastseqid ");
        sqlStr.append("   from dwlesb.j_sending_msg_control ");
        sqlStr.append("  where sourceappid = ? ");
        sqlStr.append("    and sourceactualdbid = ? ");
        sqlStr.append("    and targetappid = ? ");
        sqlStr.append("    and targetjgtz = ? ");
        sqlStr.append("    for update nowait ");

        sql.setSql(sqlStr.toString());

        sql.setString(1, sourceAppid);
        sql.setString(2, sourceActualDBID);
        sql.setString(3, targetAppid);
        sql.setString(4, targetJgtz);

        DataStore vds = sql.executeQuery();
        // Zero rows means the control row was deleted after it was loaded.
        if (vds.rowCount() == 0)
        {
            throw new AppException("锁定并更新BufferControl时出错，未找到" + "【" + sourceAppid + ":" + sourceActualDBID + "," + targetAppid + ":"
                    + targetJgtz + "】的控制数据");
        }
        // Replaces the value read by getBufferControls, so a seqid advanced by another worker in
        // the meantime is picked up.
        lastSeqid = vds.getString(0, "lastseqid");
    }

    /**
     * Uses the in-memory lastSeqid, so the value is only current after lockAndRefresh.
     */
    public SBufferMsg getNextBufferMsg() throws NoMsgFoundException, AppException
    {
        return SBufferMsg.getOneMsgByLastSeqid(lastSeqid);
    }

    /**
     * Takes the key columns and the new seqid from the message itself, so it moves the control row
     * of whatever source and target the message names. It takes no lock, and when no row matches,
     * zero rows are updated without error.
     */
    public static void update(SBufferMsg bm) throws AppException
    {
        // 更新控制主表的seqid
        StringBuffer sqlstr = new StringBuffer();
        Sql sql = new Sql();

        sqlstr.append(" update dwlesb.j_sending_msg_control");
        sqlstr.append("    set lastseqid = ? ");
        sqlstr.append("  where sourceappid = ? ");
        sqlstr.append("    and sourceactualdbid = ? ");
        sqlstr.append("    and targetappid = ? ");
        sqlstr.append("    and targetjgtz = ? ");

        sql.setSql(sqlstr.toString());
        sql.setString(1, bm.getSeqid());
        sql.setString(2, bm.getSourceAppid());
        sql.setString(3, bm.getSourceActualDBID());
        sql.setString(4, bm.getTargetAppid());
        sql.setString(5, bm.getTargetJgtz());
        sql.executeUpdate();

    }

    /**
     * Writes the in-memory lastSeqid, for example a value set through setLastSeqid. The row count
     * is not checked.
     */
    public void update() throws AppException
    {
        // 更新控制主表的seqid
        StringBuffer sqlstr = new StringBuffer();
        Sql sql = new Sql();

        sqlstr.append(" update dwlesb.j_sending_msg_control");
        sqlstr.append("    set lastseqid = ? ");
        sqlstr.append("  where sourceappid = ? ");
        sqlstr.append("    and sourceactualdbid = ? ");
        sqlstr.append("    and targetappid = ? ");
        sqlstr.append("    and targetjgtz = ? ");

        sql.setSql(sqlstr.toString());
        sql.setString(1, lastSeqid);
        sql.setString(2, sourceAppid);
        sql.setString(3, sourceActualDBID);
        sql.setString(4, targetAppid);
        sql.setString(5, targetJgtz);
        sql.executeUpdate();

    }

    /**
     * lastSeqid is used only as the starting value of a new row; an existing row keeps its seqid.
     */
    public static void checkOrCreateBufferControl(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz,
            String lastSeqid) throws AppException
    {
        String key = genKey(sourceAppid, sourceActualDBID, targetAppid, targetJgtz);
        if (controlExistSet.contains(key))
            return;

        StringBuffer sqlstr = new StringBuffer();
        Sql sql = new Sql();
        sqlstr.append(" select lastseqid ");
        sqlstr.append("   from dwlesb.j_sending_msg_control ");
        sqlstr.append("  where sourceappid = ? ");
        sqlstr.append("    and sourceactualdbid = ? ");
        sqlstr.append("    and targetappid = ? ");
        sqlstr.append("    and targetjgtz = ? ");

        sql.setSql(sqlstr.toString());
        sql.setString(1, sourceAppid);
        sql.setString(2, sourceActualDBID);
        sql.setString(3, targetAppid);
        sql.setString(4, targetJgtz);
        DataStore vds = sql.executeQuery();

        if (vds.rowCount() != 0)
        {
            controlExistSet.add(key);
            return;
        }

        // The same Sql object and buffer are reused: setLength(0) drops the select text, and all
        // five parameters are set again below.
        sqlstr.setLength(0);
        sqlstr.append(" insert into dwlesb.j_sending_msg_control ");
        sqlstr.append("        (sourceappid, sourceactualdbid, targetappid, targetjgtz, lastseqid) ");
        sqlstr.append(" values (?,           ?,                ?,           ?,          ?) ");

        sql.setSql(sqlstr.toString());
        sql.setString(1, sourceAppid);
        sql.setString(2, sourceActualDBID);
        sql.setString(3, targetAppid);
        sql.setString(4, targetJgtz);
        sql.setString(5, lastSeqid);
        sql.executeUpdate();
        // The key is recorded only after the insert succeeds, so a failed insert is tried again on
        // the next call.
        controlExistSet.add(key);
    }

    /**
     * For example, ("A","1","B","2") gives "A_1:B_2".
     */
    public static String genKey(String sourceAppid, String sourceActualDBID, String targetAppid, String targetJgtz)
    {
        return sourceAppid + "_" + sourceActualDBID + ":" + targetAppid + "_" + targetJgtz;
    }

    public String toString()
    {
        return "{sourceAppid:" + sourceAppid + ",sourceActualDBID:" + sourceActualDBID + ",targetAppid:" + targetAppid + ",targetJgtz:"
                + targetJgtz + ",lastSeqid:" + lastSeqid + "}";
    }

    public String getLastSeqid()
    {
        return lastSeqid;
    }

    /**
     * Changes memory only; the table changes when update() runs.
     */
    public void setLastSeqid(String lastSeqid)
    {
        this.lastSeqid = lastSeqid;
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
