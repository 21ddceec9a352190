/*
 * Wraps one JMS queue connection, session and sender for a single queue found by JNDI name, and
 * sends text messages through one reused TextMessage. The constructor calls connect to build the
 * objects. If the connection later reports an exception, its listener calls reconnect. That starts
 * a background thread which, every 60 seconds, closes and rebuilds the objects under the entry's
 * lock until a rebuild succeeds or LesbConfigListener.isDestroyed is set. A LostServerException
 * during send marks the entry invalid, and the pool's validation then discards it.
 */
package com.solvovex.lesb.jmsg.common.pool;

import com.solvovex.framework.exception.AppException;
import com.solvovex.lesb.jmsg.common.JmsConnectionException;
import com.solvovex.lesb.jmsg.common.WeblogicJmsUrlUtil;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import weblogic.jms.common.LostServerException;

public class SenderEntry
{
    public static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";

    /**
     * Every connect looks up the same connection factory, whatever queue the entry serves.
     */
    public static final String CONN_JNDI = "dwjms/connectionFactory";

    private static Logger logger = Logger.getLogger(SenderEntry.class);

    QueueConnection queueConnection;

    QueueSession queueSession;

    private QueueSender queueSender;

    private TextMessage textMessage;

    /**
     * Fixed at construction, so a rebuild by reconnect targets the same queue.
     */
    private final String queueJndi;

    /**
     * Starts true and is set false only in send on a LostServerException; nothing in this class
     * sets it back, including a successful reconnect.
     */
    private boolean isValid = true;

    /**
     * Naming and URL failures happen before any JMS object is created, so only a JMSException has
     * something to release.
     */
    public SenderEntry(String jndi) throws NameNotFoundException, JMSException, JmsConnectionException
    {
        queueJndi = jndi;
        try
        {
            connect(jndi);
        }
        catch (JMSException e)
        {
            // the pool never holds an entry whose constructor failed: release what connect opened
            close();
            throw e;
        }
    }

    
    /**
     * Builds a WebLogic JNDI context from the URL given by WeblogicJmsUrlUtil, then creates the
     * connection, session, message and sender in that order. A missing name propagates as
     * NameNotFoundException, other naming and AppException failures become JmsConnectionException,
     * and a JMSException propagates unchanged.
     */
    public void connect(String jndi) throws NameNotFoundException, JMSException, JmsConnectionException
    {
        Context context = null;
        try
        {
            Properties properties = new Properties();
            properties.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
            properties.put(Context.PROVIDER_URL, WeblogicJmsUrlUtil.findJmsUrl());
            context = new InitialContext(properties);

            QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) context.lookup(CONN_JNDI);
            // The queue is looked up by the queueJndi field, not by the jndi argument.
            Queue queue = (Queue) context.lookup(queueJndi);
            queueConnection = queueConnectionFactory.createQueueConnection();

            // The listener is registered before start, so failures from then on lead to reconnect.
            queueConnection.setExceptionListener(new ExceptionListener()
            {
                public void onException(JMSException exception)
                {
                    SenderEntry.this.reconnect();
                }
            });

            queueConnection.start();

            // The session is non-transacted, so each send goes out without a commit; the
            // acknowledge mode matters only to consumers.
            queueSession = queueConnection.createQueueSession(false, QueueSession.CLIENT_ACKNOWLEDGE);

            // A single message object exists per connection, and each send overwrites its text.
            textMessage = queueSession.createTextMessage();

            queueSender = queueSession.createSender(queue);

            textMessage.clearBody();
        }
        catch (NameNotFoundException nnf)
        {
            // This catch must come before the NamingException catch, because NameNotFoundException
            // is a subclass and would otherwise be wrapped.
            throw nnf;
        }
        catch (NamingException e)
        {
            throw new JmsConnectionException(e.getMessage(), e);
        }
        catch (AppException e)
        {
            throw new JmsConnectionException(e.getMessage(), e);
        }
        finally
        {
            // the naming context is needed only for the lookups
            try
            {
                if (context != null)
                    context.close();
            }
            catch (NamingException e)
            {
                ;
            }
        }

    }

    /**
     * Returns at once and does its work on a new thread, so each call (for example, one per
     * exception event) starts its own thread. That thread ends on interrupt, on one successful
     * rebuild, or when isDestroyed is seen before a wait.
     */
    public void reconnect()
    {
        logger.warn("JMS服务重新连接.");
        new Thread()
        {
            public void run()
            {
                while (!LesbConfigListener.isDestroyed)
                {
                    try
                    {
                        // The first attempt comes 60 000 ms after the call, and the same wait
                        // separates each failed attempt from the next.
                        java.lang.Thread.sleep(60000L);
                    }
                    catch (InterruptedException e1)
                    {
                        return;
                    }
                    try
                    {
                        // Closing first releases the old objects before connect overwrites the
                        // fields. A send waits until both are done.
                        synchronized (SenderEntry.this)
                        {
                            SenderEntry.this.close();
                            SenderEntry.this.connect(queueJndi);
                        }
                        return;
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
            }
        }.start();
    }

    /**
     * Synchronized because every send shares textMessage and queueSender. Only a
     * LostServerException marks the entry invalid and is wrapped; other JMSExceptions propagate
     * and leave isValid unchanged.
     */
    public synchronized void send(String message) throws JMSException, JmsConnectionException
    {
        textMessage.setText(message);
        try
        {
            queueSender.send(textMessage);
        }
        catch (LostServerException e)
        {
            isValid = false;
            throw new JmsConnectionException("发送消息时丢失JMS连接：" + e.getMessage(), e);
        }
    }

    public boolean isValid()
    {
        return isValid;
    }

    /**
     * The null checks allow closing after a partial connect. Any exception is logged, not thrown,
     * and it skips the closes after it; for example, a failing sender close leaves the session and
     * connection open.
     */
    public void close() throws JMSException
    {
        try
        {
            if (queueSender != null)
                queueSender.close();
            if (queueSession != null)
                queueSession.close();
            if (queueConnection != null)
                queueConnection.close();
        }
        catch (Exception e)
        {
            logger.error("关闭SenderEntry时出错：" + e.getMessage(), e);
        }
    }
}
