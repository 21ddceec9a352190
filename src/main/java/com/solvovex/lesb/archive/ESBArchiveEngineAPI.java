/*
 * Exposes query, insert and delete of TS records keyed by tsid, each passed straight to the
 * default MongoDB engine, which the constructor fetches once. Callers usually share one cached
 * instance from getDefaultESBArchiveEngineAPI.
 */
package com.solvovex.lesb.archive;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.archive.mongodb.ESBMongoDBEngineAPI;

/**
 * 数据归档引擎访问接口
 * @package com.solvovex.lesb.archive
 */
public class ESBArchiveEngineAPI {

	private ESBMongoDBEngineAPI archive_ts_engine;
	private static ESBArchiveEngineAPI archive_ts_api;

	public ESBArchiveEngineAPI() throws AppException {
		archive_ts_engine = ESBMongoDBEngineAPI.getDefaultMongoDBEngineAPI();
	}

	/**
	 * Caches the instance only after the constructor succeeds, so if it throws an AppException
	 * nothing is cached and the next call tries again.
	 */
	public static ESBArchiveEngineAPI getDefaultESBArchiveEngineAPI() throws AppException {
		if (archive_ts_api == null)
			archive_ts_api = new ESBArchiveEngineAPI();
		return archive_ts_api;
	}

	public DataObject queryTS(String tsid) throws AppException {
		return archive_ts_engine.queryTS(tsid);
	}

	public void insertTS(DataObject ts_do) throws AppException {
		archive_ts_engine.insertTS(ts_do);
	}

	public void deleteTS(String tsid) throws AppException {
		archive_ts_engine.deleteTS(tsid);
	}
	
}
