/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map of named values. Keys are stored in lower case, so "TSID", "tsId" and "tsid" are one key,
 * and toString, XML and JSON show them in lower case (as database rows are labelled). The typed
 * getters without a default throw AppException when the key is absent; a present null gives null
 * (getInt gives 0). Dates read as text are "yyyy-MM-dd HH:mm:ss"; byte[] values (blob columns) read
 * as UTF-8 text, the charset Sql.setBlob(int, String) writes; a nested DataObject reads as its XML
 * (XMLUtil), as SUBClient reads the newscontent that NewsHandleThread hands it.
 */
public class DataObject extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** Date text read by getDate, tried in this order; the whole text must match. */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "yyyyMMddHHmmss", "yyyy/MM/dd HH:mm:ss", "yyyyMMdd" };

	private static String key(Object k) {
		return k == null ? null : k.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public Object put(String k, Object v) {
		return super.put(key(k), v);
	}

	@Override
	public Object get(Object k) {
		return super.get(key(k));
	}

	@Override
	public boolean containsKey(Object k) {
		return super.containsKey(key(k));
	}

	@Override
	public Object remove(Object k) {
		return super.remove(key(k));
	}

	private Object value(String k) throws AppException {
		if (!containsKey(k)) {
			throw new AppException("DataObject中不存在名为[" + k + "]的值");
		}
		return get(k);
	}

	public Object getObject(String k) throws AppException {
		return value(k);
	}

	public String getString(String k) throws AppException {
		return asString(value(k));
	}

	public String getString(String k, String def) throws AppException {
		Object v = get(k);
		return v == null ? def : asString(v);
	}

	public int getInt(String k) throws AppException {
		return asInt(k, value(k));
	}

	public int getInt(String k, int def) throws AppException {
		Object v = get(k);
		return v == null ? def : asInt(k, v);
	}

	public Date getDate(String k) throws AppException {
		Object v = value(k);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		String s = asString(v).trim();
		if (s.isEmpty()) {
			return null;
		}
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		throw new AppException("[" + k + "]的值[" + s + "]不是日期");
	}

	/** A blob value as text (UTF-8). */
	public String getBlob(String k) throws AppException {
		return asString(value(k));
	}

	public byte[] getBlobAsByteArray(String k) throws AppException {
		Object v = value(k);
		if (v == null || v instanceof byte[]) {
			return (byte[]) v;
		}
		return asString(v).getBytes(StandardCharsets.UTF_8);
	}

	public DataStore getDataStore(String k) throws AppException {
		Object v = value(k);
		if (v != null && !(v instanceof DataStore)) {
			throw new AppException("[" + k + "]的值不是DataStore");
		}
		return (DataStore) v;
	}

	/** JSON object text: nested DataObject/DataStore become objects/arrays, dates text, null JSON null. */
	public String toJSON() throws AppException {
		try {
			return toJSONObject(this).toString();
		} catch (JSONException e) {
			throw new AppException("转换JSON出错：" + e.getMessage(), e);
		}
	}

	public static DataObject parseJSON(String json) throws JSONException {
		return fromJSONObject(new JSONObject(json));
	}

	static JSONObject toJSONObject(Map<String, Object> m) throws JSONException {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Object> e : m.entrySet()) {
			o.put(e.getKey(), toJSONValue(e.getValue()));
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private static Object toJSONValue(Object v) throws JSONException {
		if (v == null) {
			return JSONObject.NULL;
		} else if (v instanceof DataStore) {
			JSONArray a = new JSONArray();
			for (DataObject row : (DataStore) v) {
				a.put(toJSONObject(row));
			}
			return a;
		} else if (v instanceof Map) {
			return toJSONObject((Map<String, Object>) v);
		} else if (v instanceof Number || v instanceof Boolean) {
			return v;
		}
		return asString(v);
	}

	static DataObject fromJSONObject(JSONObject o) throws JSONException {
		DataObject vdo = new DataObject();
		Iterator<?> it = o.keys();
		while (it.hasNext()) {
			String k = (String) it.next();
			vdo.put(k, fromJSONValue(o.get(k)));
		}
		return vdo;
	}

	static Object fromJSONValue(Object v) throws JSONException {
		if (v == JSONObject.NULL) {
			return null;
		} else if (v instanceof JSONObject) {
			return fromJSONObject((JSONObject) v);
		} else if (v instanceof JSONArray) {
			return DataStore.fromJSONArray((JSONArray) v);
		}
		return v;
	}

	/** The text form of a value, as getString gives it. */
	static String asString(Object v) {
		if (v == null || v instanceof String) {
			return (String) v;
		} else if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		} else if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		} else if (v instanceof byte[]) {
			return new String((byte[]) v, StandardCharsets.UTF_8);
		} else if (v instanceof DataObject) {
			try {
				return XMLUtil.DataObjectToXmlString((DataObject) v);
			} catch (AppException e) {
				return v.toString();
			}
		}
		return v.toString();
	}

	private static int asInt(String k, Object v) throws AppException {
		if (v == null) {
			return 0;
		} else if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			String s = asString(v).trim();
			return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
		} catch (NumberFormatException e) {
			throw new AppException("[" + k + "]的值[" + v + "]不是数字");
		}
	}
}
