/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.common;

/**
 * Identity of the host application, set by it at start. An empty DBID makes TSEngine read the
 * database id from be3u.app_para; APPID is stamped on trading requests as esb_req_appid.
 */
public class BusinessNames {
	public static String DBID = "";

	public static String APPID = "";
}
