/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util.database;

/**
 * Which paging SQL the database takes: 0 rownum (Oracle, and H2 in Oracle mode, the database this
 * replacement runs on), 1 limit/offset.
 */
public class DatabaseSessionUtil {
	public static int getDBType() {
		return 0;
	}
}
