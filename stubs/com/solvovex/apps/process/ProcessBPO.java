/*
 * Stand-in for the maker's process (workflow) engine: a plain in-memory replacement written from
 * this project's callers. The workflow engine itself (process definitions, nodes, persistence) is
 * not rebuilt: each process definition has a single version whose pdaid is "bljgid:pdid", and the
 * instances live in ProcessUtil's memory.
 */
package com.solvovex.apps.process;

import com.solvovex.apps.process.util.ProcessUtil;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.workFlow.BPO;

public class ProcessBPO extends BPO {

	/** The active version of process definition pdid in institution bljgid. */
	public String getPdaidByPdid(String bljgid, String pdid) throws AppException {
		if (pdid == null || "".equals(pdid)) {
			throw new AppException("流程定义pdid为空");
		}
		return bljgid + ":" + pdid;
	}

	/** Called through doMethod(biz, "createPI", para, user): para carries pdaid and the instance's variables; returns piid. */
	public DataObject createPI(DataObject para) throws AppException {
		DataObject result = new DataObject();
		result.put("piid", ProcessUtil.createPI(para.getString("pdaid"), para));
		return result;
	}
}
