/*
 * Provider methods that the tests register under the Shop service. One answers by putting "收到"
 * before the request's word. The other two throw, either as an application error with code 7 or as
 * a business error, so the tests can see how each kind of outcome reaches the caller.
 */
package com.solvovex.lesb.serviceengine;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.workFlow.SIO;

/** A provided service for the tests: answers, or fails as an application would. */
public class ShopSIO extends SIO {
	public DataObject echo(DataObject para) throws Exception {
		DataObject result = new DataObject();
		result.put("said", "收到" + para.getString("word"));
		return result;
	}

	public DataObject fail(DataObject para) throws Exception {
		throw new AppException(7, "库存不足");
	}

	public DataObject refuse(DataObject para) throws Exception {
		throw new BusinessException("不予受理");
	}
}
