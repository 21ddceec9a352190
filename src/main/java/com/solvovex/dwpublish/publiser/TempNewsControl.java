/*
 * Keeps the send-progress row in dwpublish.j_publish_news_tc, keyed by publisherid and
 * publisheractualdbid, whose lastseqid holds a sequence position. checkOrCreateControl inserts
 * that row on first use, seeding lastseqid from the dwpublish.j_publish_news_seq sequence, and
 * remembers the key in a static set so later calls skip the database. An instance carries one
 * row's values: lockAndRefresh row-locks the row and reloads lastseqid, and update writes
 * lastseqid back. The static getControlList and getLinkedNewsTailSeqid read the row without
 * locking it.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TempNewsControl {
	/**
	 * Holds genKey keys already found or created in the database. It is static, so every caller
	 * shares it while the class is loaded, and nothing removes entries. A row deleted later is
	 * therefore not recreated by checkOrCreateControl for a cached key.
	 */
	private static  Set<String> controlExistSet = new HashSet<String>();
	//主键属性
	private String publisherid;
	private String publisheractualdbid;
	//其他属性
	private String lastseqid;
	/**
	 * @return the publisherid
	 */
	public String getPublisherid() {
		return publisherid;
	}
	/**
	 * @param publisherid the publisherid to set
	 */
	public void setPublisherid(String publisherid) {
		this.publisherid = publisherid;
	}
	/**
	 * @return the publisheractualdbid
	 */
	public String getPublisheractualdbid() {
		return publisheractualdbid;
	}
	/**
	 * @param publisheractualdbid the publisheractualdbid to set
	 */
	public void setPublisheractualdbid(String publisheractualdbid) {
		this.publisheractualdbid = publisheractualdbid;
	}
	/**
	 * @return the lastseqid
	 */
	public String getLastseqid() {
		return lastseqid;
	}
	/**
	 * @param lastseqid the lastseqid to set
	 */
	public void setLastseqid(String lastseqid) {
		this.lastseqid = lastseqid;
	}
	
	public TempNewsControl(String publisherid, String publisheractualdbid,
			String lastseqid) {
		super();
		this.publisherid = publisherid;
		this.publisheractualdbid = publisheractualdbid;
		this.lastseqid = lastseqid;
	}
	
	/**
	 * 判断<publisherid, publisheractualdbid>对应的控制信息是否存在，若不存在则创建。
	 * 对于一个控制信息来说，只有当其初次使用时创建一次即可
	 * @param publisherid
	 * @param actrualDBID
	 */
	public static void checkOrCreateControl(String publisherid, String actrualDBID) throws AppException {
		String key = genKey(publisherid,actrualDBID);
		if( controlExistSet.contains(key)){
			return;
		}
		
		StringBuffer sqlStr = new StringBuffer();
		Sql sql = new Sql();
		sqlStr.append(" select 1 ");
		sqlStr.append("   from dwpublish.j_publish_news_tc ");
		sqlStr.append("  where publisherid = ? ");
		sqlStr.append("    and publisheractualdbid = ? ");
		sql.setSql(sqlStr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, actrualDBID);
		DataStore vds = sql.executeQuery();
		// Inserts only when the query finds no row. The key is cached in both cases, so later
		// calls with the same pair return before querying.
		if( vds.rowCount() == 0){
			createControlInDB(publisherid,actrualDBID);
		}
		//缓存当前存在的控制信息的key
		controlExistSet.add(key);
	}
	
	private static void createControlInDB(String publisherid, String actrualDBID) throws AppException {
		String lastseqid = genLastSeqid(publisherid,actrualDBID);
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" insert into dwpublish.j_publish_news_tc ");
		sqlstr.append("   (publisherid, publisheractualdbid, lastseqid) ");
		sqlstr.append(" values ");
		sqlstr.append("   (?, ?, ?) ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, actrualDBID);
		sql.setString(3, lastseqid);
		sql.executeUpdate();
	}
	
	/**
	 * Takes the next value of dwpublish.j_publish_news_seq and replaces its first character with
	 * 0; for example, 1000123 becomes 0000123. Neither argument is used.
	 */
	private static String genLastSeqid(String publisherid, String actrualDBID) throws AppException {
		//第一个字变为0
		return "0" + DBUtil.getSequence("dwpublish.j_publish_news_seq").substring(1);
	}
	private static String genKey(String publisherid, String actrualDBID) {
		// Joins the two ids with an underscore; for example, P1 and D1 give P1_D1.
		return publisherid + "_" + actrualDBID;
	}
	
	/**
	 * Returns one object per matching row, or an empty list when there is none. The key fields
	 * come from the arguments, and only lastseqid comes from each row.
	 */
	public static List<TempNewsControl> getControlList(String publisherid,
			String publisherActualDBID) throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();		
		sqlstr.append(" select publisherid, publisheractualdbid, lastseqid ");
		sqlstr.append("   from dwpublish.j_publish_news_tc ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		DataStore vds = sql.executeQuery();
		List<TempNewsControl> controls = new ArrayList<TempNewsControl>();
		for(int i = 0; i < vds.rowCount(); i++ ){
			String lastseqid = vds.getString(i,"lastseqid"); 
			controls.add(new TempNewsControl(publisherid, publisherActualDBID, lastseqid));
		}
		return controls;
	}
	
	/**
	 * Uses for update nowait, so the database does not wait when another transaction already holds
	 * the row. The lock lasts until the caller's transaction ends. A missing row raises
	 * AppException instead of leaving lastseqid unchanged.
	 */
	public void lockAndRefresh() throws AppException{
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		sqlstr.append(" select lastseqid ");
		sqlstr.append("   from dwpublish.j_publish_news_tc ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sqlstr.append("    for update nowait ");
		sql.setSql(sqlstr.toString());    
		sql.setString(1, publisherid);
		sql.setString(2, publisheractualdbid);
		
		DataStore vds = sql.executeQuery();
		if( vds.rowCount() == 0)
			throw new AppException("未找到【" + this.toString() + "】的控制信息");
		this.lastseqid = vds.getString(0,"lastseqid");
	}

	@Override
	public String toString(){
		return "publisherid:" + this.publisherid + ",publisheractualdbid:" + this.publisheractualdbid + ",lastseqid:" + this.lastseqid;
	}
	
	/**
	 * Writes the in-memory lastseqid back for this key. The update count is not checked, so a
	 * missing row changes nothing and raises no error.
	 */
	public void update() throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		
		sqlstr.append(" update dwpublish.j_publish_news_tc");
		sqlstr.append("  set lastseqid = ? ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("   and publisheractualdbid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, lastseqid);
		sql.setString(2, publisherid);
		sql.setString(3, publisheractualdbid);
		sql.executeUpdate();
	}

	/**
	 * Does the same read as lockAndRefresh, but it is static and takes no lock. It returns the
	 * stored lastseqid, or throws AppException when no control row exists.
	 */
	public static String getLinkedNewsTailSeqid(String publisherid,
			String publisherActualDBID) throws AppException {
		StringBuffer sqlstr = new StringBuffer();
		Sql sql = new Sql();
		
		sqlstr.append(" select lastseqid ");
		sqlstr.append("   from dwpublish.j_publish_news_tc ");
		sqlstr.append("  where publisherid = ? ");
		sqlstr.append("    and publisheractualdbid = ? ");
		sql.setSql(sqlstr.toString());
		sql.setString(1, publisherid);
		sql.setString(2, publisherActualDBID);
		DataStore vds = sql.executeQuery();
		if(vds.rowCount() == 0)
			throw new AppException("未找到【" + publisherid + ":" + publisherActualDBID + "】的新闻发送控制信息");
		return vds.getString(0,"lastseqid");
	}
	
}
