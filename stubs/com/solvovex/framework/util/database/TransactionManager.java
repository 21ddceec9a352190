/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util.database;

/**
 * Hands each thread its own Transaction.
 */
public class TransactionManager {
	private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<Transaction>() {
		@Override
		protected Transaction initialValue() {
			return new Transaction();
		}
	};

	public static Transaction getTransaction() {
		return CURRENT.get();
	}
}
