/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.sql.Clob;
import java.sql.SQLException;

public class StringUtil {
	public static String clob2string(Clob clob) throws AppException {
		try {
			return clob.getSubString(1, (int) clob.length());
		} catch (SQLException e) {
			throw new AppException("读取Clob出错：" + e.getMessage(), e);
		}
	}
}
