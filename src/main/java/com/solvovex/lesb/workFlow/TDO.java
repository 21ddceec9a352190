/*
 * Acts as a relay between a source request and a target service. It reads the stored ticket for a
 * tsid and lets the subclass convert it into the target's ticket. It then calls the target service
 * on the local ESB and lets the subclass convert the reply back into the source's form, according
 * to the returned tsflag. No transaction is rolled back here and there is no remote-ESB option. A
 * BusinessException from the call reaches the caller unwrapped.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.serviceclient.LocalServiceClient;
import com.solvovex.lesb.util.TSDataUtil;
import com.solvovex.lesb.util.TSUtil;

public abstract class TDO {
	protected Sql sql = new Sql();

	protected abstract String getServiceName();

	protected abstract String getServiceMethod();

	protected abstract DataObject convertToTargetTAC(String tsid, DataObject sourceTac) throws AppException, BusinessException;

	protected abstract DataObject covertToSourceTRCWhenTSDone(String tsid, DataObject trc) throws AppException,
			BusinessException;

	protected abstract DataObject covertToSourceTRCWhenTSRefused(String tsid, DataObject trc) throws AppException,
			BusinessException;

	public DataObject doTS(String tsid) throws AppException, BusinessException {
		// The default wait is 60 seconds, passed on as 60000 ms.
		int timeout = 60;
		return doTS(tsid, timeout);
	}

	public DataObject doTS(String tsid, int timeout) throws AppException, BusinessException {
		if (tsid == null || "".equals(tsid)) {
			throw new AppException("调用doTS出错：入参tsid不能为空");
		}
		// The source ticket is loaded as XML by tsid and parsed into a DataObject before the
		// subclass converts it.
		String sourceTacStr = TSDataUtil.readTAC(tsid);
		DataObject sourceTacObj = XMLUtil.xmlStringToDataObject(sourceTacStr);
		DataObject targetTac = this.convertToTargetTAC(tsid, sourceTacObj);
		if (targetTac == null) {
			throw new AppException("调用doTS出错：通过方法convertToTargetTAC获取的请求票据为空");
		}
		// The converted ticket must carry a "tsid" key, but its value is not checked against the
		// tsid argument.
		if (!targetTac.containsKey("tsid")) {
			throw new AppException("调用doTs出错：convertToTargetTAC返回的请求票据必须包含key[tsid]");
		}

		String serviceName = this.getServiceName();
		if (serviceName == null || "".equals(serviceName)) {
			throw new AppException("调用doTS出错：通过方法getServiceName获取的服务名为空");
		}
		String serviceMethod = this.getServiceMethod();

		if (serviceMethod == null || "".equals(serviceMethod)) {
			throw new AppException("调用doTS出错：通过方法getServiceMethod获取的服务方法为空");
		}

		DataObject para = new DataObject();
		para.put("tsid", tsid);
		// The target ticket travels as an XML string next to the tsid.
		para.put("tac", XMLUtil.DataObjectToXmlString(targetTac));

		// The timeout is converted from seconds to milliseconds. A BusinessException thrown here
		// is not caught and goes to the caller as declared.
		DataObject trc = LocalServiceClient.invokeServiceWithWaitTime(serviceName, serviceMethod, para, timeout * 1000);
		String tsflag = trc.getString("tsflag");
		// The tsflag chooses which subclass conversion produces the reply for the source. Any
		// other value, including null, raises an AppException.
		if (TSUtil.TSFLAG_TSDONE.equals(tsflag)) {
			return this.covertToSourceTRCWhenTSDone(tsid, trc);
		} else if (TSUtil.TSFLAG_TSREFUSED.equals(tsflag)) {
			return this.covertToSourceTRCWhenTSRefused(tsid, trc);
		} else {
			throw new AppException("调用服务名为[" + serviceName + "]，方法名为[" + serviceMethod + "]的服务失败：返回结果不合法,返回结果只能为"
					+ TSUtil.TSFLAG_TSDONE
					+ "或" + TSUtil.TSFLAG_TSREFUSED);
		}
	}
}
