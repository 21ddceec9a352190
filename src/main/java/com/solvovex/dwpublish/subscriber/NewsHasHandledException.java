/*
 * Checked exception that only carries a message string.
 */
package com.solvovex.dwpublish.subscriber;

public class NewsHasHandledException extends Exception {
	private static final long serialVersionUID = 1L;

	public NewsHasHandledException(String string) {
        super(string);
	}
}
