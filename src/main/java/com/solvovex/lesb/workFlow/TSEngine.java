/*
 * Exposes two ESB service methods that take a DataObject. getTsid builds a new request id from the
 * database id, the two-digit year and a sequence value. getTFC looks up a request's state in
 * tradingcredential, falling back to the archive when that is supported. It returns only a tfcflag
 * when the request is not done or its credential is not ready, and otherwise the parsed
 * credential. The sql object used in getTFC is inherited from SIO.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.framework.common.BusinessNames;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.archive.ESBArchiveEngineAPI;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.util.TSDataUtil;
import com.solvovex.lesb.util.TSUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TSEngine extends SIO {
	

	public DataObject getTsid(DataObject para) throws AppException {
		// The pattern "yy" yields the two-digit current year.
		SimpleDateFormat sdf = new SimpleDateFormat("yy");
		String dateStr = sdf.format(new Date());

		String tsidSeq = DBUtil.getSequence("DWLESB.TSID_SEQ");

		String dbid = "";
		// A configured DBID is preferred. The looked-up id is used only when DBID is null or
		// empty.
		if (BusinessNames.DBID != null && !"".equals(BusinessNames.DBID)) {
			dbid = BusinessNames.DBID;
		} else {
			dbid = AppIdUtil.getActrualDBID();
		}

		// For example, dbid "7" and sequence "301" give "T7_yy_301", where yy is the current
		// two-digit year.
		String tsid = "T" + dbid + "_" + dateStr + "_" + tsidSeq;

		DataObject result = new DataObject();
		result.put("tsid", tsid);

		return result;
	}

	public DataObject getTFC(DataObject para) throws AppException {
		String tsid = para.getString("tsid");
		if (tsid == null || "".equals(tsid)) {
			throw new AppException("获取TFC时出错：tsid不能为空。");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(" select p.tsflag, p.faketfcflag tfcflag, p.tfc	");
		sb.append("   from (										");
		sb.append("        select t.tsflag,							");
		sb.append("                case								");
		// A null tfcflag is reported as '0', which later fails the YSZ check and so yields
		// TFCFLAG_WSZ.
		sb.append("                  when t.tfcflag is null then	");
		sb.append("                   '0'							");
		sb.append("                  when t.tfcflag is not null then");
		sb.append("                   t.tfcflag						");
		sb.append("                end faketfcflag,					");
		sb.append("                t.tfc							");
		sb.append("           from dwlesb.tradingcredential t		");
		sb.append("          where t.tsid = ?						");
		sb.append("   ) p											");
		sql.setSql(sb.toString());
		sql.setString(1, tsid);
		DataStore vdsTS = sql.executeQuery();
		DataObject tsdo = null;
		// Only the first row is used.
		if (vdsTS != null && vdsTS.rowCount() > 0) {
			tsdo = vdsTS.get(0);
		} else {
			// When there is no row, the archive is consulted only if archiving is supported.
			// Otherwise the request is reported as unknown.
			if (TSUtil.isSupportTSArchive() == false) {
				throw new AppException("获取TFC时出错：不存在tsid为[" + tsid + "]的交易服务。");
			}
			tsdo = ESBArchiveEngineAPI.getDefaultESBArchiveEngineAPI().queryTS(tsid);
			if (tsdo == null || tsdo.isEmpty()) {
				throw new AppException("获取TFC时出错：不存在tsid为[" + tsid + "]的交易服务。");
			}
		}

		String tsFlag = tsdo.getString("tsflag");
		// A request that is not done, including a refused one or a null flag, returns only
		// TFCFLAG_ERROR and no credential data.
		if (tsFlag == null || tsFlag.equals(TSUtil.TSFLAG_TSDONE) == false) {//未完成 或 拒绝
			DataObject result = new DataObject();
			result.put("tfcflag", TSUtil.TFCFLAG_ERROR);
			return result;
		}

		String tfcFlag = tsdo.getString("tfcflag");
		// A done request whose credential is not yet YSZ returns only TFCFLAG_WSZ.
		if (tfcFlag == null || tfcFlag.equals(TSUtil.TFCFLAG_YSZ) == false) {
			DataObject result = new DataObject();
			result.put("tfcflag", TSUtil.TFCFLAG_WSZ);
			return result;
		}

		// The credential XML is read by tsid and parsed, and the YSZ flag is added to the returned
		// object.
		String tfcXml = TSDataUtil.readTFC(tsid);
		DataObject tfc = XMLUtil.xmlStringToDataObject(tfcXml);
		tfc.put("tfcflag", TSUtil.TFCFLAG_YSZ);
		return tfc;
	}
}
