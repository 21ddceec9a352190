/*
 * Stand-in for WebLogic's JNDI client: a small working replacement written from this project's
 * callers. It hands the JMS objects on to ActiveMQ. "dwjms/connectionFactory" gives an
 * ActiveMQConnectionFactory for Context.PROVIDER_URL; any other name gives the ActiveMQQueue of
 * that name. A "t3://host:port" URL becomes "tcp://host:port", a list "t3://h1:p1,h2:p2" becomes
 * "failover:(tcp://h1:p1,tcp://h2:p2)?maxReconnectAttempts=0&randomize=false" (tries each once,
 * then reports to the ExceptionListener like a lost WebLogic server); any other URL
 * (vm://..., tcp://..., failover:...) is given to ActiveMQ unchanged.
 * Only lookup and close work; the other Context methods throw OperationNotSupportedException.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

public class WLInitialContextFactory implements InitialContextFactory {
	public static final String CONN_JNDI = "dwjms/connectionFactory";

	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
		Object url = env.get(Context.PROVIDER_URL);
		if (url == null) {
			throw new NamingException("Context.PROVIDER_URL is not set");
		}
		String brokerUrl = toBrokerUrl(url.toString().trim());
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String op = method.getName();
				if (op.equals("lookup")) {
					String name = String.valueOf(args[0]);
					if (name.equals(CONN_JNDI)) {
						return new ActiveMQConnectionFactory(brokerUrl);
					} else if (name.trim().isEmpty()) {
						throw new NameNotFoundException("empty name");
					}
					return new ActiveMQQueue(name);
				} else if (op.equals("close")) {
					return null;
				} else if (op.equals("toString")) {
					return "WLInitialContext[" + brokerUrl + "]";
				} else if (op.equals("hashCode")) {
					return System.identityHashCode(proxy);
				} else if (op.equals("equals")) {
					return proxy == args[0];
				}
				throw new OperationNotSupportedException(op);
			}
		};
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, handler);
	}

	/** Maps WebLogic's t3:// address (one host or a comma list) to ActiveMQ's; other URLs pass unchanged. */
	static String toBrokerUrl(String url) {
		if (!url.startsWith("t3://")) {
			return url;
		}
		String[] hosts = url.substring(5).split(",");
		if (hosts.length == 1) {
			return "tcp://" + hosts[0].trim();
		}
		StringBuilder sb = new StringBuilder("failover:(");
		for (int i = 0; i < hosts.length; i++) {
			sb.append(i > 0 ? "," : "").append("tcp://").append(hosts[i].trim().replaceFirst("^t3://", ""));
		}
		return sb.append(")?maxReconnectAttempts=0&randomize=false").toString();
	}
}
