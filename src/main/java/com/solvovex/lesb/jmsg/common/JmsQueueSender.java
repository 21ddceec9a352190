/*
 * Sends a string message to a queue by borrowing a SenderEntry, keyed by queue JNDI name, from the
 * default JmsQueueSenderPool and returning it afterwards. JmsConnectionException and
 * NameNotFoundException pass through unchanged, and every other exception is wrapped in
 * SendJmsQueueException.
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.lesb.jmsg.common.pool.JmsQueueSenderPool;
import com.solvovex.lesb.jmsg.common.pool.SenderEntry;
import com.solvovex.lesb.jmsg.exception.SendJmsQueueException;

import javax.jms.JMSException;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Logger;

public class JmsQueueSender {
	public static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
	public static final String CONN_JNDI = "dwjms/connectionFactory";

	private static Logger log =
	Logger.getLogger(JmsQueueSender.class);

	public static void send(String queueJndi, String message) throws JmsConnectionException, NameNotFoundException, SendJmsQueueException {

		SenderEntry se = null;
		try {
			se = (SenderEntry) JmsQueueSenderPool.getDefaultPool().borrowObject(queueJndi);
			se.send(message);
		} catch (JmsConnectionException e) {
			throw e;
		} catch (NameNotFoundException e) {
			throw e;
		} catch (JMSException e) {
			throw new SendJmsQueueException(e);
		} catch (Exception e) {
			throw new SendJmsQueueException(e);
		} finally {
			// The entry is returned whenever borrowing succeeded, even if the send failed; an
			// error while returning it is only logged, so it cannot replace the send's own
			// exception.
			if (se != null) {
				try {
					JmsQueueSenderPool.getDefaultPool().returnObject(queueJndi, se);
				} catch (Exception e) {
					log.error("放回jms消息发送SenderEntry【" + queueJndi + "】时出错：" + e.getMessage(), e);
				}
			}
		}
	}
}
