package com.solvovex.lesb;

import static org.junit.Assert.assertTrue;

import com.solvovex.framework.exception.AppException;

import java.sql.Connection;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.h2.api.Trigger;

/**
 * Test helper: an H2 trigger that holds an engine thread at the next row it inserts into a table,
 * until the test releases it, so that the test can wake the thread in the middle of a pass.
 */
public class HoldTrigger implements Trigger {
	private static volatile Class<?> holding;
	private static final Semaphore HELD = new Semaphore(0);
	private static final Semaphore RELEASED = new Semaphore(0);

	/** The next row that a thread of the class inserts into the table holds that thread. */
	public static void holdNextRow(String table, Class<? extends Thread> threadClass) throws AppException {
		TestDb.update("create trigger if not exists " + table + "_hold after insert on " + table
				+ " for each row call \"" + HoldTrigger.class.getName() + "\"");
		holding = threadClass;
	}

	public static void awaitHeld() throws InterruptedException {
		assertTrue("no row held", HELD.tryAcquire(90, TimeUnit.SECONDS));
	}

	public static void release() {
		RELEASED.release();
	}

	/** The engine thread has ended its pass and waits in run() for its next wake. */
	public static boolean idle(Thread t) {
		if (t.getState() != Thread.State.WAITING)
			return false;
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().equals(t.getClass().getName()))
				return e.getMethodName().equals("run");
		return false;
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
		if (holding != null && holding.isInstance(Thread.currentThread())) {
			holding = null;
			HELD.release();
			RELEASED.acquireUninterruptibly();
		}
	}
}
