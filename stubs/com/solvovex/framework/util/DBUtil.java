/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The database: one H2 connection pool per JVM, built on first use from the classpath file
 * database.properties (url, user, password); the system property lesb.db.url overrides url.
 */
public class DBUtil {
	private static JdbcConnectionPool pool;

	private static synchronized JdbcConnectionPool pool() throws AppException {
		if (pool == null) {
			Properties p = new Properties();
			try (InputStream in = DBUtil.class.getResourceAsStream("/database.properties")) {
				if (in != null) {
					p.load(in);
				}
			} catch (Exception e) {
				throw new AppException("读取database.properties出错：" + e.getMessage(), e);
			}
			String url = System.getProperty("lesb.db.url", p.getProperty("url"));
			if (url == null) {
				throw new AppException("未配置数据库url（database.properties或系统属性lesb.db.url）");
			}
			pool = JdbcConnectionPool.create(url, p.getProperty("user", "sa"), p.getProperty("password", ""));
			// engine threads, listeners and requests each hold one while in a transaction
			pool.setMaxConnections(64);
		}
		return pool;
	}

	/** A pooled connection in autocommit; closing it returns it to the pool. */
	public static Connection getConnection() throws AppException {
		try {
			return pool().getConnection();
		} catch (SQLException e) {
			throw new AppException("获取数据库连接出错：" + e.getMessage(), e);
		}
	}

	/**
	 * The next value of sequence seqName as 20 digits: "1" followed by the value padded with zeros
	 * to 19 digits, so values compare as strings in numeric order and the first digit is never 0.
	 */
	public static String getSequence(String seqName) throws AppException {
		Sql sql = new Sql();
		sql.setSql("select " + seqName + ".nextval seqval from dual");
		DataStore vds = sql.executeQuery();
		long n = Long.parseLong(vds.getString(0, "seqval"));
		return "1" + String.format("%019d", n);
	}
}
