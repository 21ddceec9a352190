/*
 * Stand-in for the maker's process (workflow) engine: a plain in-memory replacement written from
 * this project's callers. Firing the receive task of an instance created by ProcessUtil records its
 * piid (getFiredTappiids, for tests); an unknown piid fails as in the engine.
 */
package com.solvovex.apps.process.component.receivetask;

import com.solvovex.apps.process.util.ProcessUtil;
import com.solvovex.framework.exception.AppException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiveTaskExecutor {
	private static final List<String> FIRED = Collections.synchronizedList(new ArrayList<String>());

	public void executeReceivetask(String tappiid) throws AppException {
		ProcessUtil.getProcessInstance(tappiid);
		FIRED.add(tappiid);
	}

	/** tappiids whose receive task was fired, in order (live list). */
	public static List<String> getFiredTappiids() {
		return FIRED;
	}
}
