/*
 * Stand-in for WebLogic's JMS client exception: a small replacement written from this project's
 * callers (SenderEntry catches it around QueueSender.send). ActiveMQ, behind the stand-in
 * WLInitialContextFactory, reports a lost connection with its own JMSException subclasses instead.
 */
package weblogic.jms.common;

import javax.jms.JMSException;

public class LostServerException extends JMSException {
	private static final long serialVersionUID = 1L;

	public LostServerException(String reason) {
		super(reason);
	}
}
