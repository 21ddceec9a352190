/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.database.TransactionManager;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One parameterised statement at a time: setSql clears the parameters. It runs on the current
 * thread's Transaction connection when one is begun, otherwise on a pooled connection in
 * autocommit that is returned at once. Rows come back with lower-case column labels; blob columns
 * as byte[], clob columns as String, date/time columns as java.util.Date, numbers as the driver
 * gives them. Errors are AppException carrying the database's text; a duplicate key (SQLState
 * 23505) starts with "ORA-00001", which the message listeners look for. Oracle's table alias on
 * INSERT ("insert into t a (...)"), which H2 does not parse, is dropped before a statement is prepared.
 */
public class Sql {
	/** "insert into TABLE ALIAS (": group 1 is the statement up to the table. */
	private static final Pattern INSERT_ALIAS = Pattern.compile("(?i)^(\\s*insert\\s+into\\s+[\\w.]+)\\s+(?!values\\b|select\\b)\\w+\\s*\\(");

	private String sql;

	/** index -> { value, java.sql.Types code } */
	private final Map<Integer, Object[]> params = new HashMap<Integer, Object[]>();

	public void setSql(String sql) {
		this.sql = sql;
		params.clear();
	}

	public void setString(int i, String v) {
		params.put(i, new Object[] { v, Types.VARCHAR });
	}

	public void setInt(int i, int v) {
		params.put(i, new Object[] { v, Types.INTEGER });
	}

	/** Keeps the time of day, as Oracle's DATE does. */
	public void setDate(int i, Date v) {
		setDateTime(i, v);
	}

	public void setDateTime(int i, Date v) {
		params.put(i, new Object[] { v == null ? null : new Timestamp(v.getTime()), Types.TIMESTAMP });
	}

	public void setBlob(int i, byte[] v) {
		params.put(i, new Object[] { v, Types.BLOB });
	}

	/** Stores the text as UTF-8 bytes; DataObject.getBlob reads it back. */
	public void setBlob(int i, String v) {
		setBlob(i, v == null ? null : v.getBytes(StandardCharsets.UTF_8));
	}

	public void setClob(int i, String v) {
		params.put(i, new Object[] { v, Types.CLOB });
	}

	public DataStore executeQuery() throws AppException {
		return (DataStore) execute(true);
	}

	public int executeUpdate() throws AppException {
		return (Integer) execute(false);
	}

	private Object execute(boolean query) throws AppException {
		Connection tc = TransactionManager.getTransaction().getConnection();
		Connection c = tc;
		PreparedStatement ps = null;
		try {
			if (c == null) {
				c = DBUtil.getConnection();
			}
			ps = c.prepareStatement(INSERT_ALIAS.matcher(sql).replaceFirst("$1 ("));
			for (Map.Entry<Integer, Object[]> p : params.entrySet()) {
				Object[] v = p.getValue();
				if (v[0] == null) {
					ps.setNull(p.getKey(), (Integer) v[1]);
				} else {
					ps.setObject(p.getKey(), v[0]);
				}
			}
			if (!query) {
				return ps.executeUpdate();
			}
			return toDataStore(ps.executeQuery());
		} catch (SQLException e) {
			String text = e.getMessage();
			if ("23505".equals(e.getSQLState())) {
				text = "ORA-00001: unique constraint violated; " + text;
			}
			throw new AppException(text, e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (tc == null && c != null) {
					c.close();
				}
			} catch (SQLException e) {
				// the statement's own outcome stands
			}
		}
	}

	private static DataStore toDataStore(ResultSet rs) throws SQLException {
		DataStore ds = new DataStore();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			DataObject row = new DataObject();
			for (int c = 1; c <= md.getColumnCount(); c++) {
				Object v;
				switch (md.getColumnType(c)) {
				case Types.BLOB:
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					v = rs.getBytes(c);
					break;
				case Types.CLOB:
				case Types.NCLOB:
					v = rs.getString(c);
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				case Types.TIME_WITH_TIMEZONE:
				case Types.TIMESTAMP_WITH_TIMEZONE:
					Timestamp t = rs.getTimestamp(c);
					v = t == null ? null : new Date(t.getTime());
					break;
				default:
					v = rs.getObject(c);
				}
				row.put(md.getColumnLabel(c).toLowerCase(Locale.ROOT), v);
			}
			ds.addRow(row);
		}
		rs.close();
		return ds;
	}
}
