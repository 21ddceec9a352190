package com.solvovex.lesb;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

/** Test helper: one statement on the web app's database, its ? parameters given as strings. */
public final class TestDb {
	private TestDb() {
	}

	public static DataStore query(String text, String... args) throws AppException {
		return sql(text, args).executeQuery();
	}

	public static void update(String text, String... args) throws AppException {
		sql(text, args).executeUpdate();
	}

	private static Sql sql(String text, String... args) {
		Sql sql = new Sql();
		sql.setSql(text);
		for (int i = 0; i < args.length; i++)
			sql.setString(i + 1, args[i]);
		return sql;
	}
}
