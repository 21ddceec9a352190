/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import org.json.JSONArray;
import org.json.JSONException;

public class DataStoreUtil {
	/** A JSON array of objects as a DataStore (see DataObject.parseJSON). */
	public static DataStore parseJSON(String json) throws AppException {
		try {
			return DataStore.fromJSONArray(new JSONArray(json));
		} catch (JSONException e) {
			throw new AppException("解析JSON出错：" + e.getMessage(), e);
		}
	}
}
