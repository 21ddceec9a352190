/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.workFlow;

import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.CurrentUser;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the objects whose methods take and return a DataObject and run as one unit of work.
 */
public class AbstractTrancationObject {
	protected Sql sql = new Sql();

	/**
	 * Calls method(DataObject) of this object (declared on its class or a superclass, any access).
	 * With no unit open on the thread, the call runs in its own, committed on success and rolled
	 * back on failure; inside an open unit it joins it and leaves commit to its owner. The method's
	 * BusinessException reaches the caller unwrapped, any other of its exceptions comes as an
	 * InvocationTargetException carrying the cause's message (ServiceAdapter reads the cause and its
	 * error code there; message handlers' callers log getMessage()); a missing method is
	 * NoSuchMethodException. biz and user are not used by this replacement.
	 */
	public DataObject doMethod(String biz, String method, DataObject para, CurrentUser user) throws Exception {
		Method m = null;
		for (Class<?> c = getClass(); m == null && c != null; c = c.getSuperclass()) {
			try {
				m = c.getDeclaredMethod(method, DataObject.class);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		if (m == null) {
			throw new NoSuchMethodException(getClass().getName() + "." + method + "(DataObject)");
		}
		m.setAccessible(true);
		Transaction tm = TransactionManager.getTransaction();
		boolean own = tm.begin() == 0;
		try {
			DataObject result = (DataObject) m.invoke(this, para);
			if (own) {
				tm.commitWithoutStart();
			}
			return result;
		} catch (InvocationTargetException e) {
			if (own) {
				tm.rollbackWithoutStart();
			}
			Throwable t = e.getCause();
			throw t instanceof BusinessException ? (BusinessException) t : new InvocationTargetException(t, t.getMessage());
		} catch (Exception e) {
			if (own) {
				tm.rollbackWithoutStart();
			}
			throw e;
		}
	}
}
