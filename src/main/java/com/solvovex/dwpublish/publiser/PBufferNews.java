/*
 * Holds one row of j_publish_news_buffer and the operations the publisher thread needs on it.
 * getOneNewsByLastSeqid finds the row whose lastseqid equals a given seqid, so rows form a chain
 * walked one link at a time. send wraps the row with subscriber data in a NEWS message, serializes
 * it as XML and puts it on the subscriber's JMS queue. deleteNews removes the row by seqid. Fields
 * are set only in the constructor.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.dwpublish.exception.NoNewsFoundException;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.jmsg.common.AppJndiUtil;
import com.solvovex.lesb.jmsg.common.JmsQueueSender;

import java.util.Date;

public class PBufferNews{
	private String seqid;
	private String publisherid;
	private String publisherJgtz;
	private String publisherActualDBID;
	private String newsName;
	private String eventName;
	private String newsContent;
	private Date createTime;
	private String lastSeqid;
	
	public PBufferNews(String seqid, String publisherid,
			String publisherJgtz, String publisherActualDBID,
			String newsName,String eventName, String newsContent, Date createTime, String lastSeqid) {
		this.seqid = seqid;
		this.publisherid = publisherid;
		this.publisherJgtz = publisherJgtz;
		this.publisherActualDBID = publisherActualDBID;
		this.newsName = newsName;
		this.eventName = eventName;
		this.newsContent = newsContent;
		this.createTime = createTime;
		this.lastSeqid = lastSeqid;
	}
	
	/**
	 * Looks up by predecessor: given the seqid last published, it returns the next news. For
	 * example, if progress stands at "A", the row whose lastseqid is "A" comes next.
	 */
	public static PBufferNews getOneNewsByLastSeqid(String lastSeqid) 
			throws NoNewsFoundException , AppException {
        Sql sql = new Sql();
        StringBuffer sqlstr = new StringBuffer();
        sqlstr.append(" select seqid, ");
        sqlstr.append("        publisherid, ");
        sqlstr.append("        publisherjgtz, ");
        sqlstr.append("        publisheractualdbid, ");
        sqlstr.append("        newsname, ");
        sqlstr.append("        eventname, ");
        sqlstr.append("        newscontent, ");
        sqlstr.append("        createtime, ");
        sqlstr.append("        lastseqid ");
        sqlstr.append("   from dwpublish.j_publish_news_buffer t ");
        sqlstr.append("  where t.lastseqid = ? ");
        sql.setSql(sqlstr.toString());
        sql.setString(1, lastSeqid);
        DataStore vds = sql.executeQuery();
        // An empty result raises NoNewsFoundException, which publishBufferNews treats as the end
        // of the chain.
        if (vds.rowCount() == 0) {
            throw new NoNewsFoundException("未找到lastSeqid为【"+lastSeqid+"】的待出版新闻");
        }
        // If several rows share the same lastseqid, only the first is used.
        String seqid = vds.getString(0, "seqid");
		String publisherid = vds.getString(0, "publisherid");
		String publisherJgtz = vds.getString(0, "publisherjgtz");
		String publisherActualDBID = vds.getString(0, "publisheractualdbid");
		String newsName = vds.getString(0, "newsname");
		String eventName = vds.getString(0, "eventname");
		Date createTime = vds.getDate(0,"createtime");
		// The content is read from a blob column as a string. lastseqid is not read back; the
		// argument is reused because the row matched it.
		String newsContent = vds.getBlob(0, "newscontent");
		return new PBufferNews(seqid, publisherid, publisherJgtz, 
				publisherActualDBID, newsName, eventName, newsContent, createTime, lastSeqid);
	}
	
	public void deleteNews() throws AppException{
		Sql sql=new Sql();
		sql.setSql("delete from dwpublish.j_publish_news_buffer where seqid=?");
		sql.setString(1, seqid);
		sql.executeUpdate();
	}

	public String getSeqid() {
		return seqid;
	}

	public String getPublisherid() {
		return publisherid;
	}

	public String getPublisherJgtz() {
		return publisherJgtz;
	}
	
	public String getPublisherActualDBID() {
		return publisherActualDBID;
	}

	public String getNewsName() {
		return newsName;
	}

	public String getEventName() {
		return eventName;
	}

	public String getNewsContent() {
		return newsContent;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getLastSeqid() {
		return lastSeqid;
	}

	public void send(String subscriberid, String subscriberJgtz, String lastSuccessSeqid) throws AppException {
		try {
			// The target queue is resolved from the subscriber's id and jgtz.
			String targetJndi = AppJndiUtil.findQueueJNDI(subscriberid, subscriberJgtz);
			JmsQueueSender.send(targetJndi, getStringSendingNews(subscriberid, subscriberJgtz, lastSuccessSeqid));
		}
		catch (Exception e) {
			AppException ae = new AppException("发送新闻【"+seqid+"】至【"+subscriberid+":"+subscriberJgtz+"】时发生异常："+e.getMessage());
			ae.initCause(e);
			throw ae;
		}
		
	}
	
    /**
     * Builds the outgoing message map and serializes it to an XML string.
     */
    private String getStringSendingNews(String subscriberid, String subscriberJgtz,String lastSuccessSeqid) throws AppException{
        DataObject vdo=new DataObject();
        // Marks the message kind as NEWS.
        vdo.put("_type", "NEWS");
        vdo.put("publishseqid", seqid);
        vdo.put("publisherid", publisherid);
        vdo.put("publisherjgtz", publisherJgtz);
        vdo.put("publisheractualdbid", publisherActualDBID);
        vdo.put("subscriberid", subscriberid);
        vdo.put("subscriberjgtz", subscriberJgtz);
        vdo.put("newsname", newsName);
        vdo.put("eventname", eventName);
        vdo.put("newscreatetime", createTime);
        vdo.put("newscontent", newsContent);
        // This field carries the subscriber's last success seqid from its control, not this row's
        // own lastseqid.
        vdo.put("publishlastseqid", lastSuccessSeqid);
        return XMLUtil.DataObjectToXmlString(vdo);
    }
    
	
}
