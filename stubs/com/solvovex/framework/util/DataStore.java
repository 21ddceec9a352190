/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rows of a query (or of a nested list in XML/JSON), each a DataObject. getRow gives the live row.
 */
public class DataStore extends ArrayList<DataObject> {
	private static final long serialVersionUID = 1L;

	public int rowCount() {
		return size();
	}

	public DataObject getRow(int i) throws AppException {
		if (i < 0 || i >= size()) {
			throw new AppException("DataStore中不存在第" + i + "行，共" + size() + "行");
		}
		return get(i);
	}

	public void addRow(DataObject row) {
		add(row);
	}

	public void put(int i, String col, Object v) throws AppException {
		getRow(i).put(col, v);
	}

	public String getString(int i, String col) throws AppException {
		return getRow(i).getString(col);
	}

	public int getInt(int i, String col) throws AppException {
		return getRow(i).getInt(col);
	}

	public Date getDate(int i, String col) throws AppException {
		return getRow(i).getDate(col);
	}

	public String getBlob(int i, String col) throws AppException {
		return getRow(i).getBlob(col);
	}

	public String getClobAsString(int i, String col) throws AppException {
		return getRow(i).getString(col);
	}

	public byte[] getBlobAsByteArray(int i, String col) throws AppException {
		return getRow(i).getBlobAsByteArray(col);
	}

	static DataStore fromJSONArray(JSONArray a) throws JSONException {
		DataStore ds = new DataStore();
		for (int i = 0; i < a.length(); i++) {
			ds.addRow(DataObject.fromJSONObject(a.getJSONObject(i)));
		}
		return ds;
	}
}
