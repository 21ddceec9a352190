package com.solvovex.lesb.jmsg;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.workFlow.MIO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/** Message handler for the tests and for a try with mvn jetty:run: records (and logs) each content it is called with. */
public class RecordingMsgHandler extends MIO {
	private static Logger logger = Logger.getLogger(RecordingMsgHandler.class);
	static final BlockingQueue<DataObject> HANDLED = new LinkedBlockingQueue<DataObject>();
	static final AtomicInteger FAIL_CALLS = new AtomicInteger();

	public DataObject handle(DataObject para) {
		logger.info("处理消息：" + para);
		HANDLED.add(para);
		return para;
	}

	/** Fails on its first call, handles from then on. */
	public DataObject failFirst(DataObject para) throws AppException {
		if (FAIL_CALLS.incrementAndGet() == 1)
			throw new AppException("处理失败（测试）");
		return handle(para);
	}
}
