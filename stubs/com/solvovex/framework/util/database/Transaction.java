/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util.database;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The unit of work of one thread (see TransactionManager). begin takes a pooled connection out of
 * autocommit; every Sql on the thread then runs on it until commitWithoutStart or
 * rollbackWithoutStart ends the unit and returns the connection. commit and rollback end the
 * current unit and go on in a new one on the same connection; on a thread with no unit begun they
 * do nothing.
 */
public class Transaction {
	private Connection conn;

	Transaction() {
	}

	/** 0 when a unit is begun here, 1 when one was already open. */
	public int begin() throws AppException {
		if (conn != null) {
			return 1;
		}
		Connection c = DBUtil.getConnection();
		try {
			c.setAutoCommit(false);
		} catch (SQLException e) {
			close(c);
			throw new AppException("开启事务出错：" + e.getMessage(), e);
		}
		conn = c;
		return 0;
	}

	public void commit() throws AppException {
		if (conn != null) {
			try {
				conn.commit();
			} catch (SQLException e) {
				throw new AppException("提交事务出错：" + e.getMessage(), e);
			}
		}
	}

	public void rollback() throws AppException {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				throw new AppException("回滚事务出错：" + e.getMessage(), e);
			}
		}
	}

	/** On failure the unit stays open, so the caller's rollbackWithoutStart can still end it. */
	public void commitWithoutStart() throws AppException {
		commit();
		release();
	}

	public void rollbackWithoutStart() throws AppException {
		try {
			rollback();
		} finally {
			release();
		}
	}

	/** The connection of the open unit, or null when none is begun (Sql then autocommits). */
	public Connection getConnection() {
		return conn;
	}

	private void release() {
		Connection c = conn;
		conn = null;
		if (c != null) {
			try {
				c.setAutoCommit(true);
			} catch (SQLException e) {
				// closed below either way
			}
			close(c);
		}
	}

	private static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// nothing more to release
		}
	}
}
