/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.common;

public class GlobalNames {
	/** The business key calls run under when none is chosen. */
	public static final String DEFAULT_BIZ = "default";

	/** Suffix of the outside configuration folder: dwconf + WEB_APP (here just "dwconf"). */
	public static final String WEB_APP = "";

	/** "true": key stores are read from inside the web application, not from dwconf. */
	public static final String CONFIGINWAR = "true";
}
