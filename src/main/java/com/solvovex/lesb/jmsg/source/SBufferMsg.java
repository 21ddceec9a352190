/*
 * Wraps one row of the send buffer table. A row's lastseqid names the message before it, so the
 * rows form a chain. getOneMsgByLastSeqid loads the row that follows a given seqid,
 * insertFromTempMsg moves a new message from the temp table into the buffer and links it to its
 * predecessor, sendMsg turns the row into XML and puts it on the target's JMS queue, and deleteMsg
 * removes it after sending. addFail changes failure data only in memory, and updateFailInfo writes
 * it back. None of these methods opens or commits a transaction; MsgSendThread wraps its calls in
 * one.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.jmsg.common.AppJndiUtil;
import com.solvovex.lesb.jmsg.common.JmsConnectionException;
import com.solvovex.lesb.jmsg.common.JmsQueueSender;
import com.solvovex.lesb.jmsg.exception.NoMsgFoundException;
import com.solvovex.lesb.jmsg.exception.SendJmsQueueException;

import java.util.Date;

import javax.naming.NameNotFoundException;

/**
 * 对应发送缓冲区消息表中的一条消息
 */
public class SBufferMsg {

	/**
	 * lastSeqid is the seqid of the message before this one in its chain.
	 */
	public SBufferMsg(String seqid, String sourceAppid, String sourceJgtz,
			String sourceActualDBID, String targetAppid, String targetJgtz,
			String msgType, String msgAbstract, Date msgCreateTime,
			String msgContent, String lastSeqid, int failtimes,
			Date lastfailtime, String lastfailinfo) {
		super();
		this.seqid = seqid;
		this.sourceAppid = sourceAppid;
		this.sourceJgtz = sourceJgtz;
		this.sourceActualDBID = sourceActualDBID;
		this.targetAppid = targetAppid;
		this.targetJgtz = targetJgtz;
		this.msgType = msgType;
		this.msgAbstract = msgAbstract;
		this.msgCreateTime = msgCreateTime;
		this.msgContent = msgContent;
		this.lastSeqid = lastSeqid;
		this.failtimes = failtimes;
		this.lastfailtime = lastfailtime;
		this.lastfailinfo = lastfailinfo;
	}

	private String seqid;
	private String sourceAppid;
	private String sourceJgtz;
	private String sourceActualDBID;
	private String targetAppid;
	private String targetJgtz;
	private String msgType;
	private String msgAbstract;
	private Date msgCreateTime;
	private String msgContent;
	private String lastSeqid;
	private int failtimes;
	private Date lastfailtime;
	private String lastfailinfo;

	/**
	 * 根据上一条消息的seqid找到lastseqid等于它的下一条消息 如果数据库出错，就抛出AppException 如果没找到就抛出
	 * NoMsgFoundException
	 */
	public static SBufferMsg getOneMsgByLastSeqid(String lastSeqid)
			throws NoMsgFoundException, AppException {
		com.solvovex.framework.util.Sql sql = new com.solvovex.framework.util.Sql();
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append(" select seqid, ");
		sqlStr.append("        sourceappid, ");
		sqlStr.append("        sourcejgtz, ");
		sqlStr.append("        sourceactualdbid, ");
		sqlStr.append("        targetappid, ");
		sqlStr.append("        targetjgtz, ");
		sqlStr.append("        msgtype, ");
		sqlStr.append("        msgabstract, ");
		sqlStr.append("        msgcreatetime, ");
		sqlStr.append("        msgcontent, ");
		sqlStr.append("        failtimes, ");
		sqlStr.append("        lastfailtime, ");
		sqlStr.append("        lastfailinfo ");
		sqlStr.append("   from dwlesb.j_sending_msg_buffer ");
		// Finding a row by lastseqid is what walks the chain one step forward from a known
		// message.
		sqlStr.append("  where lastseqid = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, lastSeqid);
		DataStore vds = sql.executeQuery();
		// MsgSendThread treats this exception as reaching the end of the chain and not as a
		// failure.
		if (vds.rowCount() == 0) {
			throw new NoMsgFoundException("未从数据库中找到lastseqid为【" + lastSeqid
					+ "】的待发送消息");
		}
		// Only the first row is used. The query has no order by, so if two rows share a lastseqid,
		// which one comes back depends on the database.
		DataObject msg = vds.getRow(0);

		String seqid = msg.getString("seqid");
		String sourceAppid = msg.getString("sourceappid");
		String sourceJgtz = msg.getString("sourcejgtz");
		String sourceActualDBID = msg.getString("sourceactualdbid");
		String targetAppid = msg.getString("targetappid");
		String targetJgtz = msg.getString("targetjgtz");
		String msgType = msg.getString("msgtype");
		String msgAbstract = msg.getString("msgabstract");
		Date msgCreateTime = msg.getDate("msgcreatetime");
		int failtimes = msg.getInt("failtimes");
		Date lastfailtime = msg.getDate("lastfailtime");
		String lastfailinfo = msg.getString("lastfailinfo");
		// The blob column is read back as a String, matching the setBlob of a String in STempMsg.
		String msgContent = msg.getBlob("msgcontent");

		// lastseqid is not selected; the argument is reused, and it equals the row's value because
		// of the where clause.
		return new SBufferMsg(seqid, sourceAppid, sourceJgtz, sourceActualDBID,
				targetAppid, targetJgtz, msgType, msgAbstract, msgCreateTime,
				msgContent, lastSeqid, failtimes, lastfailtime, lastfailinfo);
	}

	/**
	 * Builds the payload with _type MSG. seqid and lastSeqid go out as sourceseqid and
	 * sourcelastseqid, and the failure fields are not included.
	 */
	private String getStringSendingMsg() throws AppException {
		DataObject vdo = new DataObject();

		vdo.put("_type", "MSG");
		vdo.put("sourceseqid", seqid);
		vdo.put("sourceappid", sourceAppid);
		vdo.put("sourcejgtz", sourceJgtz);
		vdo.put("sourceactualdbid", sourceActualDBID);
		vdo.put("targetappid", targetAppid);
		vdo.put("targetjgtz", targetJgtz);
		vdo.put("msgtype", msgType);
		vdo.put("msgabstract", msgAbstract);
		vdo.put("msgcreatetime", msgCreateTime);
		vdo.put("sourcelastseqid", lastSeqid);
		vdo.put("msgcontent", msgContent);

		return XMLUtil.DataObjectToXmlString(vdo);
	}

	/**
	 * 发送消息，找出接收方队列的jndi，然后把本消息的内容转成xml串发送到该队列中
	 * 
	 * @throws AppException
	 * @throws JmsConnectionException
	 * @throws SendJmsQueueException
	 * @throws NameNotFoundException
	 */
	public void sendMsg() throws AppException, JmsConnectionException,
			NameNotFoundException, SendJmsQueueException {
		// 找出要发送的远程队列的jndi
		String targetJndi = AppJndiUtil.findQueueJNDI(targetAppid, targetJgtz);
		// The target queue is looked up by target app id and node code on every send, and any
		// lookup or JMS error propagates to the caller.
		JmsQueueSender.send(targetJndi, getStringSendingMsg());
	}

	/**
	 * Changes only the object. updateFailInfo must be called afterwards to store the count. For
	 * example, an IOException with message "timeout" is stored as "IOException:timeout".
	 */
	public void addFail(Exception e) {
		failtimes++;
		lastfailtime = new Date();
		lastfailinfo = e.getClass().getSimpleName() + ":" + e.getMessage();
	}

	/**
	 * Writes the three failure fields for this seqid. Unlike the inserts, it does not check how
	 * many rows were updated.
	 */
	public void updateFailInfo() throws AppException {
		StringBuffer sqlStr = new StringBuffer();
		com.solvovex.framework.util.Sql sql = new com.solvovex.framework.util.Sql();
		sqlStr.append(" update dwlesb.j_sending_msg_buffer");
		sqlStr.append("    set failtimes = ?, ");
		sqlStr.append("        lastfailtime = ?, ");
		sqlStr.append("        lastfailinfo = ? ");
		sqlStr.append("  where seqid = ? ");
		sql.setSql(sqlStr.toString());
		sql.setInt(1, failtimes);
		sql.setDateTime(2, lastfailtime);
		sql.setString(3, lastfailinfo);
		sql.setString(4, seqid);
		sql.executeUpdate();
	}

	/**
	 * Does not check the row count, so deleting an already removed seqid passes silently.
	 */
	public void deleteMsg() throws AppException {
		Sql sql = new Sql();
		sql.setSql("delete from dwlesb.j_sending_msg_buffer where seqid=?");
		sql.setString(1, seqid);
		sql.executeUpdate();
	}

	/**
	 * 将temp表中的消息复制到发送缓冲表中，并设置其lastseqid
	 */
	public static void insertFromTempMsg(String seqid, String lastseqid)
			throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwlesb.j_sending_msg_buffer ");
		sqlstr.append("       (seqid,            sourceappid, sourcejgtz, ");
		sqlstr.append("        sourceactualdbid, targetappid, targetjgtz, ");
		sqlstr.append("        msgtype,          msgabstract, msgcreatetime, ");
		sqlstr.append("        msgcontent,       lastseqid) ");
		sqlstr.append(" select seqid,            sourceappid, sourcejgtz, ");
		sqlstr.append("        sourceactualdbid, targetappid, targetjgtz, ");
		sqlstr.append("        msgtype,          msgabstract, msgcreatetime, ");
		sqlstr.append("        msgcontent,       ? lastseqid ");
		sqlstr.append("   from dwlesb.j_sending_msg_temp ");
		sqlstr.append("  where seqid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, lastseqid);
		sql.setString(2, seqid);
		int num = sql.executeUpdate();
		// Zero rows means no temp row had that seqid, so nothing entered the chain.
		if (num == 0) {
			throw new AppException("未从消息temp表中找到消息【" + seqid + "】");
		}
	}

	public String getSeqid() {
		return seqid;
	}

	public String getSourceAppid() {
		return sourceAppid;
	}

	public String getSourceJgtz() {
		return sourceJgtz;
	}

	public String getSourceActualDBID() {
		return sourceActualDBID;
	}

	public String getTargetAppid() {
		return targetAppid;
	}

	public String getTargetJgtz() {
		return targetJgtz;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getMsgAbstract() {
		return msgAbstract;
	}

	public Date getMsgCreateTime() {
		return msgCreateTime;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getLastSeqid() {
		return lastSeqid;
	}

	public int getFailtimes() {
		return failtimes;
	}

	public Date getLastfailtime() {
		return lastfailtime;
	}

	public String getLastfailinfo() {
		return lastfailinfo;
	}
}
