/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

/** Outcome of a piece of work, as TCO.doTS returns it to its caller. */
public class PRBean {
	public static final int NOTHINGDONE = 0;

	public static final int ALLDONE = 1;

	private int workFlag;

	private String reportText;

	public void setWorkFlag(int workFlag) {
		this.workFlag = workFlag;
	}

	public void setReportText(String reportText) {
		this.reportText = reportText;
	}

	public int getWorkFlag() {
		return workFlag;
	}

	public String getReportText() {
		return reportText;
	}
}
