/*
 * Returns the plaintext of a transaction's request (trc), response (tfc) or tac credential for a
 * given tsid. Each reader first queries dwlesb.tradingcredential for the mode and the three
 * storage columns, and decodes the first row if one exists. With no row, it falls back to
 * ESBArchiveEngineAPI.queryTS only when TSUtil reports archive support, and otherwise throws
 * AppException. The shared getPlainText picks the storage column by mode: "3" returns the clob
 * text, "2" zlib-decompresses the blob bytes, and "1" base64-decodes and then decompresses the
 * varchar text. The class holds no state, and all members are static.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.security.ZLibUtils;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.SecUtil;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.archive.ESBArchiveEngineAPI;

/**
 * 交易凭证数据工具类。
 * 
 * <p>
 * 【使用场景】
 * <br>1、提供TRC、TFC和TAC的读取操作。
 *  <br>2、优先从tradingcredential表中读取，其次再从交易流水归档中（通过API查询）读取。
 *  <p>
 *  【tc_mode字段取值】<br>
 *  交易凭证模式值：1（varchar模式）；2（blob模式）；3（clob模式）。
 */
public class TSDataUtil {
	/** trcmode取值：varchar模式 */
	private static final String TC_MODE_VARCHAR = "1";
	/** trcmode取值：blob模式 */
    private static final String TC_MODE_BLOB = "2";
    /** trcmode取值：clob模式 */
    private static final String TC_MODE_CLOB = "3";

    /**
	 * 读取TRC内容（非加密）
	 * <br>TRC就是交易请求凭证。
	 * <br>如果tradingcredential表中不存在tsid对应的数据，会到归档存储空间进行读取。
	 * 
	 * @param tsid 交易流水号
	 * @return String类型的trc明文
	 * @exception 如果tsid为空或不存在tsid对应的交易流水，抛出AppException；
	 */
    public static String readTRC(String tsid) throws AppException {
        // A null or empty tsid is rejected before any database or archive access.
        if (tsid == null || "".equals(tsid))
            throw new AppException("调用TSDataUtil.readTRC出错：入参tsid为空。");

        Sql sql = new Sql();
        StringBuffer sb = new StringBuffer();
        DataStore dstrc = null;
        sb.append(" select t.trcmode, t.trc, t.trcblob, t.trcvarchar ");
        sb.append(" from dwlesb.tradingcredential t ");
        sb.append(" where t.tsid=? ");
        sql.setSql(sb.toString());
        sql.setString(1, tsid);
        
        dstrc = sql.executeQuery();
        // Only row 0 is decoded. All four columns are fetched, but getPlainText uses just the one
        // selected by the mode.
        if (dstrc!=null && dstrc.rowCount() > 0)
        	return getPlainText(dstrc.getString(0, "trcmode"), dstrc.getString(0, "trcvarchar"), dstrc.getClobAsString(0, "trc"), dstrc.getBlobAsByteArray(0, "trcblob"));

		//查询不到交易流水，再从归档中查询
        //如果当前环境不支持归档，那么唯一的数据源就是tradingcredential表，则直接抛出异常提示
        if (!TSUtil.isSupportTSArchive())
        {
        	throw new AppException("调用TSDataUtil.readTRC出错：不存在tsid为["+tsid+"]的交易服务。");
        }
        
		DataObject tsdo;
		// In the archive, the clob column is read with getString instead of as a clob.
		tsdo = ESBArchiveEngineAPI.getDefaultESBArchiveEngineAPI().queryTS(tsid);
		// A null result and an empty object both count as not found.
		if (tsdo==null || tsdo.isEmpty())
			throw new AppException("调用TSDataUtil.readTRC出错：不存在tsid为["+tsid+"]的交易服务。");
		else
			return getPlainText(tsdo.getString("trcmode"), tsdo.getString("trcvarchar"), tsdo.getString("trc"), tsdo.getBlobAsByteArray("trcblob"));
	}

	/**
	 * 读取TFC内容（非加密）。
	 * <br>TFC就是交易响应凭证。
	 * <br>如果tradingcredential表中不存在tsid对应的数据，会到归档空间进行读取。
	 * 
	 * @param tsid 交易流水号
	 * @return String类型的tfc明文
	 * @exception 如果tsid为空或不存在tsid对应的交易流水，抛出AppException；
	 */
	public static String readTFC(String tsid) throws AppException {
        if (tsid == null || "".equals(tsid))
            throw new AppException("调用TSDataUtil.readTFC出错：入参tsid为空。");

        Sql sql = new Sql();
        StringBuffer sb = new StringBuffer();
        DataStore dstfc = null;
        sb.append(" select t.tfcmode, t.tfc, t.tfcblob, t.tfcvarchar ");
        sb.append(" from dwlesb.tradingcredential t ");
        sb.append(" where t.tsid=? ");
        sql.setSql(sb.toString());
        sql.setString(1, tsid);

        dstfc = sql.executeQuery();
        // The same table-then-archive order as readTRC is used, with the tfc columns.
        if (dstfc!=null && dstfc.rowCount() > 0)
            return getPlainText(dstfc.getString(0, "tfcmode"), dstfc.getString(0, "tfcvarchar"), dstfc.getClobAsString(0, "tfc"), dstfc.getBlobAsByteArray(0, "tfcblob"));
        
        
		//查询不到交易流水，再从归档中查询
        //如果当前环境不支持归档，那么唯一的数据源就是tradingcredential表，则直接抛出异常提示
        if (!TSUtil.isSupportTSArchive())
        {
        	throw new AppException("调用TSDataUtil.readTFC出错：不存在tsid为["+tsid+"]的交易服务。");
        }
        
		DataObject tsdo;
		tsdo = ESBArchiveEngineAPI.getDefaultESBArchiveEngineAPI().queryTS(tsid);
		if (tsdo==null || tsdo.isEmpty())
			throw new AppException("调用TSDataUtil.readTFC出错：不存在tsid为["
					+ tsid + "]的交易服务。");
		else
            return getPlainText(tsdo.getString("tfcmode"), tsdo.getString("tfcvarchar"), tsdo.getString("tfc"), tsdo.getBlobAsByteArray("tfcblob"));
	}

    /**
	 * 读取TAC内容（非加密）。支持读取归档数据。
	 * <br>如果tradingcredential表中不存在tsid对应的数据，会到归档空间进行读取。
	 * 
	 * @param tsid 交易流水号
	 * @return String类型的tac明文
	 * @exception 如果tsid为空或不存在tsid对应的交易流水，抛出AppException；
	 */
      public static String readTAC(String tsid) throws AppException {
	        if (tsid == null || "".equals(tsid))
	            throw new AppException("调用TSDataUtil.readTAC出错：入参tsid为空。");
	
	        Sql sql = new Sql();
	        StringBuffer sb = new StringBuffer();
	        DataStore dstrc = null;
	        sb.append(" select t.tacmode, t.tac, t.tacblob, t.tacvarchar ");
	        sb.append(" from dwlesb.tradingcredential t ");
	        sb.append(" where t.tsid=? ");
	        sql.setSql(sb.toString());
	        sql.setString(1, tsid);
	        
	        dstrc = sql.executeQuery();
	        // The same table-then-archive order is used, with the tac columns. On the archive path
	        // below, the blob is fetched with getObject and cast to byte[].
	        if (dstrc!=null && dstrc.rowCount() > 0)
	        	return getPlainText(dstrc.getString(0, "tacmode"), dstrc.getString(0, "tacvarchar"), dstrc.getClobAsString(0, "tac"), dstrc.getBlobAsByteArray(0, "tacblob"));
	
			//查询不到交易流水，再从归档中查询
	        //如果当前环境不支持归档，那么唯一的数据源就是tradingcredential表，则直接抛出异常提示
	        if (!TSUtil.isSupportTSArchive())
	        {
	        	throw new AppException("调用TSDataUtil.readTAC出错：不存在tsid为["+tsid+"]的交易服务。");
	        }
	        
			DataObject tsdo;
			tsdo = ESBArchiveEngineAPI.getDefaultESBArchiveEngineAPI().queryTS(tsid);
			if (tsdo==null || tsdo.isEmpty())
				throw new AppException("调用TSDataUtil.readTAC出错：不存在tsid为["+tsid+"]的交易服务。");
			else
				return getPlainText(tsdo.getString("tacmode"), tsdo.getString("tacvarchar"), tsdo.getString("tac"), (byte[])tsdo.getObject("tacblob"));
		}
    

    
	/**
	 * The mode is tested in the order clob, blob, varchar. Any other value, for example "4",
	 * throws an AppException that lists the legal values.
	 */
	private static String getPlainText(String tcMode, String tcVarchar, String  tcClobStr, byte[] tcBlobBytes ) throws AppException
	{
        // An empty mode throws even if one of the storage columns holds data.
        if (tcMode == null || "".equals(tcMode))
            throw new AppException("调用TSDataUtil.getPlainText出错：入参tcmode为空。");
 
		// The clob text is returned unchanged, including null.
		if (TC_MODE_CLOB.equalsIgnoreCase(tcMode)) //clob
			return tcClobStr;

		if (TC_MODE_BLOB.equalsIgnoreCase(tcMode))
		{// blob
			// A blob-mode row whose blob is null yields null instead of an exception, and the
			// varchar branch does the same.
			if (tcBlobBytes != null)
			{
				byte[] tcBytes = ZLibUtils.decompress(tcBlobBytes); //解压缩

				// new String without a charset uses the JVM default charset, so the result depends
				// on the platform encoding.
				return new String(tcBytes); //转换为明文
			} else
				return null;
		} else if(TC_MODE_VARCHAR.equalsIgnoreCase(tcMode))
		{//varchar
			if (tcVarchar != null)
			{
				// The varchar column holds base64 text of zlib-compressed bytes, so it is decoded
				// first and decompressed second, reversing the order in which it was stored.
				byte[] compressedTcBytes = SecUtil.base64Decode(tcVarchar);

				byte[] tcBytes = ZLibUtils.decompress(compressedTcBytes);

				return new String(tcBytes);
			} else
				return null;
		}else
		{
			throw new AppException("调用TSDataUtil.getPlainText出错：入参tcmode数据值【"+tcMode+"】非法，合法值为【1(varchar)、2(blob)、3(clob)】!");
		}
	}

 

}
