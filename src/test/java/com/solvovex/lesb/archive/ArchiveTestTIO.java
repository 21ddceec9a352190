package com.solvovex.lesb.archive;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.util.TSUtil;
import com.solvovex.lesb.workFlow.TIO;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Test TIO: pays the tac's amount and sets a TFC; a tac with fail=once fails on its first run. */
public class ArchiveTestTIO extends TIO {
	private static final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());

	public DataObject pay(String tsid, DataObject tac) throws AppException {
		if ("once".equals(tac.getString("fail", "")) && failed.add(tsid)) {
			throw new AppException("first run fails");
		}
		DataObject tfc = new DataObject();
		tfc.put("receipt", "R-" + tac.getString("amount"));
		TSUtil.setTFC(tsid, tfc);
		DataObject trc = new DataObject();
		trc.put("paid", tac.getString("amount"));
		return setTSDone(trc);
	}
}
