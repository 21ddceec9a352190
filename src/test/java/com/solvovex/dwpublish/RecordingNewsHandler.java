package com.solvovex.dwpublish;

import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.workFlow.MIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/** News handler for the tests and for a try with mvn jetty:run: logs and records each call under its method's name. */
public class RecordingNewsHandler extends MIO {
	private static Logger logger = Logger.getLogger(RecordingNewsHandler.class);
	private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	static List<String> calls(String name) {
		List<String> list = new ArrayList<String>();
		synchronized (CALLS) {
			for (String call : CALLS)
				if (call.startsWith(name + ":"))
					list.add(call.substring(name.length() + 1));
		}
		return list;
	}

	private static DataObject record(String name, String call, String code) {
		logger.info("处理新闻：" + name + ":" + call);
		CALLS.add(name + ":" + call);
		DataObject result = new DataObject();
		result.put("resultcode", code);
		result.put("resulttext", "1".equals(code) ? "handled" : "not yet");
		return result;
	}

	private static String n(DataObject para) throws Exception {
		return ((DataObject) para.getObject("newscontent")).getString("n");
	}

	public DataObject b(DataObject para) throws Exception {
		return record("B", n(para), "1");
	}

	public DataObject c(DataObject para) throws Exception {
		return record("C", n(para), "1");
	}

	/** Fails on its first call, handles from then on. */
	public DataObject flaky(DataObject para) throws Exception {
		return calls("FLAKY").isEmpty() ? record("FLAKY", n(para) + " failed", "0") : record("FLAKY", n(para), "1");
	}

	/** Called by SUBClient with publisherid, newstypeid and newscontent. */
	public DataObject mag(DataObject para) throws Exception {
		return record("MAG", para.getString("publisherid") + "/" + para.getString("newstypeid") + "/" + n(para), "1");
	}
}
