package com.solvovex.lesb;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.concurrent.Callable;

import org.junit.Assert;

/** Test helper: one statement on the web app's database, its ? parameters given as strings; a row built from names and values. */
public final class TestDb {
	private TestDb() {
	}

	public static DataStore query(String text, String... args) throws AppException {
		return sql(text, args).executeQuery();
	}

	public static void update(String text, String... args) throws AppException {
		sql(text, args).executeUpdate();
	}

	/** A row (a message or news as received, say) from names and values: row("a", "1", "b", "2"). */
	public static DataObject row(String... namesAndValues) {
		DataObject row = new DataObject();
		for (int i = 0; i < namesAndValues.length; i += 2)
			row.put(namesAndValues[i], namesAndValues[i + 1]);
		return row;
	}

	/** Polls the condition (e.g. a row count reached) every 200 ms; fails after 90 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				Assert.fail("not done within 90 s");
			Thread.sleep(200);
		}
	}

	private static Sql sql(String text, String... args) {
		Sql sql = new Sql();
		sql.setSql(text);
		for (int i = 0; i < args.length; i++)
			sql.setString(i + 1, args[i]);
		return sql;
	}
}
