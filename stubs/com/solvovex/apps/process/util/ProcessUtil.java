/*
 * Stand-in for the maker's process (workflow) engine: a plain in-memory replacement written from
 * this project's callers. It creates process instances (numeric piids), keeps their variables and
 * the callee seeds set on them, and records the piids whose automatic tasks were run; the static
 * getters let a test read them. No process definition is executed.
 */
package com.solvovex.apps.process.util;

import com.solvovex.apps.process.ProcessBPO;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ProcessUtil {
	private static final AtomicLong PIID_SEQ = new AtomicLong(1000000000L);
	private static final Map<String, DataObject> INSTANCES = new ConcurrentHashMap<String, DataObject>();
	private static final Map<String, DataObject> CALLEE_SEEDS = new ConcurrentHashMap<String, DataObject>();
	private static final List<String> AT_PIIDS = Collections.synchronizedList(new ArrayList<String>());

	/** Creates an instance of process version pdaid holding a copy of para; returns its piid. */
	public static String createPI(String pdaid, DataObject para) throws AppException {
		if (pdaid == null || "".equals(pdaid)) {
			throw new AppException("开启流程出错：pdaid为空");
		}
		String piid = String.valueOf(PIID_SEQ.incrementAndGet());
		DataObject pi = new DataObject();
		for (String key : para.keySet()) {
			pi.put(key, para.get(key));
		}
		pi.put("pdaid", pdaid);
		pi.put("piid", piid);
		INSTANCES.put(piid, pi);
		return piid;
	}

	/** Starts process pdid of institution bljgid for a service call. */
	public static String createPIByService(String biz, String bljgid, String pdid, DataObject para) throws AppException {
		String piid = createPI(new ProcessBPO().getPdaidByPdid(bljgid, pdid), para);
		INSTANCES.get(piid).put("biz", biz);
		INSTANCES.get(piid).put("bljgid", bljgid);
		return piid;
	}

	/** Runs the automatic tasks of instance piid: here only recorded. */
	public static void doAT(String piid) throws AppException {
		getProcessInstance(piid);
		AT_PIIDS.add(piid);
	}

	/** Keeps the callee seed of the instance eid (its piid). */
	public static void setCalleeSeedByEid(String eid, DataObject calleeseed) throws AppException {
		getProcessInstance(eid);
		CALLEE_SEEDS.put(eid, calleeseed);
	}

	public static DataObject getProcessInstance(String piid) throws AppException {
		DataObject pi = piid == null ? null : INSTANCES.get(piid);
		if (pi == null) {
			throw new AppException("流程实例[" + piid + "]不存在");
		}
		return pi;
	}

	public static DataObject getCalleeSeed(String eid) {
		return CALLEE_SEEDS.get(eid);
	}

	/** piids whose automatic tasks were run, in order (live list). */
	public static List<String> getATPiids() {
		return AT_PIIDS;
	}
}
