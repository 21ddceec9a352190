/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.sql.Blob;
import java.sql.SQLException;

public class BlobUtil {
	public static byte[] getBytes(Blob blob) throws AppException {
		try {
			return blob.getBytes(1, (int) blob.length());
		} catch (SQLException e) {
			throw new AppException("读取Blob出错：" + e.getMessage(), e);
		}
	}
}
