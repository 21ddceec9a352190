/*
 * Receives text messages from a JMS queue, parses each one from XML into a DataObject and passes
 * it to a regular-message handler or a news handler, chosen by its "_type" field. connecte looks
 * up the connection factory and queue, opens the connection, a client-acknowledge session and a
 * receiver, and registers this object as the message listener; enableReConnection then registers
 * it as the exception listener. Each message is acknowledged after handling, except when a
 * DBException occurs: then the listener pauses and a background thread closes the connection and
 * calls connecte again every RECONNECT_INTERVAL until it succeeds. A connection error reported to
 * onException starts the same thread. qcon, session and qreceiver are shared by the JMS delivery
 * thread, the reconnect thread and quietClose, which nulls each one after closing it.
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.dwpublish.subscriber.JNewsListener;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.jmsg.exception.DBException;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;
import com.solvovex.lesb.jmsg.exception.RepeatException;
import com.solvovex.lesb.jmsg.target.RegularMsgListener;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MsgListener implements MessageListener, ExceptionListener {
    /**
     * 120000 ms is 120 seconds, which is the value the log messages show after dividing by 1000.
     */
    private static int RECONNECT_INTERVAL = 120000;//单位毫秒
    public static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    /**
     * JNDI name of the queue connection factory, looked up in connecte before the queue itself.
     */
    public static final String CONN_JNDI = "dwjms/connectionFactory";

    private static Logger logger = Logger.getLogger(MsgListener.class);

    /**
     * appid and jgtz are passed to both handlers and to AppJndiUtil.findQueueJNDI to choose the
     * queue, and appid prefixes every log line.
     */
    private String appid;
    private String jgtz;

    private RegularMsgListener regularMsgListner;
    private JNewsListener jNewsListener;

    private QueueConnection qcon;
    private QueueSession session;
    private QueueReceiver qreceiver;

    /**
     * Set by each connecte call and only read through getJndi.
     */
    private String jndi;

    // set after a database error until the reconnect thread has closed and reopened the connection
    private volatile boolean paused = false;

    /**
     * Creates the handlers but opens no connection, so the caller must call connecte and then
     * enableReConnection.
     */
    public MsgListener(String appid, String jgtz) {
        this.appid = appid;
        this.jgtz = jgtz;
        this.regularMsgListner = new RegularMsgListener(appid, jgtz);
        this.jNewsListener = new JNewsListener(appid, jgtz);
    }

    public void setSession(QueueSession qsession) {
        this.session = qsession;
    }

    /**
     * Every path acknowledges the message except a failed getText, a DBException and a pause.
     * Those messages stay unacknowledged so JMS can redeliver them.
     */
    public void onMessage(Message message) {
        // Checked first, so no handler runs between a DBException and the reconnect thread closing
        // the connection.
        if (paused) {
            return;
        }
        // A message that is not a TextMessage cannot be parsed, so it is acknowledged and dropped
        // rather than redelivered.
        if (!(message instanceof TextMessage)) {
            quietAcknowledge(message);
            logger.error("【" + appid + "】从Jms接收到的消息不为TextMessage，其Class为【" + message.getClass().getName() + "】，toString为：" + message.toString());
            return;
        }
        String msgText;
        try {
            msgText = ((TextMessage) message).getText();
        } catch (JMSException e1) {
            logger.error("【" + appid + "】从Jms Message中获取消息内容时出错：" + e1.getMessage(), e1);
            return;
        }
        if (msgText == null) {
            quietAcknowledge(message);
            logger.error("【" + appid + "】获取到的JMS消息为null");
            return;
        } else if (msgText.trim().equals("")) {
            quietAcknowledge(message);
            logger.error("【" + appid + "】获取到的JMS消息为空");
            return;
        }

        DataObject receivingMsg;
        try {
            // Malformed XML is acknowledged, so it is logged once and never redelivered.
            receivingMsg = XMLUtil.xmlStringToDataObject(msgText);
        } catch (AppException e1) {
            quietAcknowledge(message);
            logger.error("【" + appid + "】获取到的JMS消息转为DataObject时出错，错误信息【" + e1.getMessage() + "】，接收到的信息为【" + msgText + "】", e1);
            return;
        }

        try {
            // A missing "_type" gives null, which falls through to the MessageFormatException
            // branch. Matching is case-sensitive, so "msg" is rejected too.
            String _type = receivingMsg.getString("_type", null);
            if ("MSG".equals(_type)) {
                regularMsgListner.onMessage(receivingMsg);
            } else if ("NEWS".equals(_type)) {
                jNewsListener.onMessage(receivingMsg);
            } else {
                throw new MessageFormatException("未检测到_type");
            }
            // Reached only when the handler returns normally; a handler that throws ends up in one
            // of the catch blocks below.
            quietAcknowledge(message);
        } catch (AppException checkedExp) {
            quietAcknowledge(message);
            logger.error(checkedExp.getMessage(), checkedExp);
        } catch (MessageFormatException formatExp) {
            quietAcknowledge(message);
            logger.error("【" + appid + "】获取到的JMS消息格式有误，错误信息【" + formatExp.getMessage() + "】，接收到的信息为【" + msgText + "】", formatExp);
        } catch (DBException dbExp) {
            // The message is deliberately not acknowledged. The pause leaves further messages
            // unacknowledged too, and the reconnect thread closes the connection (a listener may
            // not close its own) and reopens it.
            logger.error("【" + appid + "】获取到的JMS消息后，进行数据库操作有误，暂停消息接收，错误信息【" + dbExp.getMessage() + "】，接收到的信息为【" + msgText + "】", dbExp);
            //暂停监听，启动重连线程
            paused = true;
            startReConnectionThread();
            return;
        } catch (RepeatException repeatExp) {
            quietAcknowledge(message);
            logger.debug("【" + appid + "】已获取该JMS消息，跳过该消息，错误信息【" + repeatExp.getMessage() + "】，接收到的信息为【" + msgText + "】", repeatExp);
        } catch (Exception otherExp) {
            quietAcknowledge(message);
            logger.debug("【" + appid + "】未知错误信息【" + otherExp.getMessage() + "】，接收到的信息为【" + msgText + "】", otherExp);
        }
    }

    /**
     * In CLIENT_ACKNOWLEDGE mode, Message.acknowledge acknowledges every message the session has
     * consumed so far, not just this one. Failures are logged and never thrown, so onMessage does
     * not fail because of an acknowledge error.
     */
    private void quietAcknowledge(Message message) {
        try {
            message.acknowledge();
        } catch (JMSException e) {
            logger.error("通知Jms已接收【" + appid + "】的消息出错：" + e.getMessage());
        }
    }

    /**
     * Closing first also removes this exception listener before the reconnect thread starts. The
     * thread registers it again only after a successful connect.
     */
    public void onException(JMSException exception) {
        logger.error("消息接收者【" + appid + ":" + jgtz + "】连接发生异常，将在【" + RECONNECT_INTERVAL / 1000 + "秒后】后重连,异常信息：" + exception.getMessage(), exception);
        quietClose();

        startReConnectionThread();
    }

    private void startReConnectionThread() {
        // Closes the connection first, then waits the full interval before each attempt, including
        // the first. It stops once the application is destroyed, after one successful connect, or
        // when interrupted.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // When onException has already closed the connection, the fields are null, and the
                // null checks in quietClose make this call do nothing.
                quietClose();
                //循环重连
                while (!LesbConfigListener.isDestroyed) {
                    try {
                        sleep(RECONNECT_INTERVAL);
                    } catch (InterruptedException e1) {
                        logger.error("Jms监听【" + appid + ":" + jgtz + "】重连线程睡眠失败，退出重连，错误信息：" + e1.getMessage(), e1);
                        return;
                    }
                    //连接
                    try {
                        // connecte closes whatever it opened before it throws, so each retry
                        // starts again from null fields.
                        connecte();
                        logger.info("Jms监听【" + appid + ":" + jgtz + "】重连成功！");
                    } catch (Exception connectExp) {
                        logger.error("Jms监听【" + appid + ":" + jgtz + "】重连失败，等待下次【" + RECONNECT_INTERVAL / 1000 + "秒后】重连，错误信息：" + connectExp.getMessage(), connectExp);
                        continue;
                    }
                    //设置可重连属性
                    try {
                        // The exception listener is registered only after connecte succeeds.
                        enableReConnection();
                    } catch (AppException enableReConnExp) {
                        logger.error("设置Jms监听【" + appid + ":" + jgtz + "】可重连特性失败：" + enableReConnExp.getMessage(), enableReConnExp);
                        // In this case the thread ends with the connection open but with no
                        // exception listener, so later connection errors start no reconnect.
                        return;
                    }
                    return;
                }
            }
        };
        thread.start();
    }

    /**
     * 连接之后，会将QueueConnection、QueueSession、QueueReceiver打开，供监听使用
     *
     * @throws AppException
     * @throws InitJmsUrlException
     */
    public void connecte() throws AppException, InitJmsUrlException {
        // The queue name is resolved again on every connect and kept in jndi for getJndi.
        jndi = AppJndiUtil.findQueueJNDI(appid, jgtz);

        // The first use may call a remote service to get the URL; see WeblogicJmsUrlUtil.
        String jmsUrl = WeblogicJmsUrlUtil.findJmsUrl();
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
        properties.put(Context.PROVIDER_URL, jmsUrl);

        Context context = null;
        Object obj;
        try {
            context = new InitialContext(properties);
            obj = context.lookup(CONN_JNDI);
            QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) obj;
            qcon = queueConnectionFactory.createQueueConnection();

            // The session is not transacted, and with CLIENT_ACKNOWLEDGE a message stays
            // unacknowledged until onMessage calls acknowledge.
            session = qcon.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            obj = context.lookup(jndi);
            Queue queue = (Queue) obj;
            qreceiver = session.createReceiver(queue);

            // The listener is attached and paused is cleared before start, so delivery begins only
            // when onMessage will process messages. Clearing paused here is what ends a pause
            // caused by a DBException.
            qreceiver.setMessageListener(this);
            paused = false;
            qcon.start();

        } catch (NamingException e) {
            // A failure at any step closes the partly opened resources and nulls their fields
            // before the error is rethrown as AppException.
            quietClose();
            throw new AppException(e.getMessage(), e.getCause());
        } catch (JMSException e) {
            quietClose();
            throw new AppException(e.getMessage(), e.getCause());
        } finally {
            // the naming context is needed only for the lookups
            try {
                if (context != null)
                    context.close();
            } catch (NamingException e) {
                ;
            }
        }
    }

    /**
     * Needs a successful connecte first, because qcon is null otherwise.
     */
    public void enableReConnection() throws AppException {
        try {
            qcon.setExceptionListener(this);
        } catch (JMSException e) {
            throw new AppException(e.getMessage(), e.getCause());
        }
    }

    private void quietDisableReConnection() {
        try {
            if (qcon != null)
                qcon.setExceptionListener(null);
        } catch (JMSException e) {
            ;
        }
    }

    /**
     * Closes the receiver, then the session, then the connection, which is the reverse of the
     * order of creation. Each error is swallowed so that one failure does not stop the others, and
     * each field is nulled so that repeated calls do nothing.
     */
    public void quietClose() {
        quietDisableReConnection();

        try {
            if (qreceiver != null)
                qreceiver.close();
        } catch (Exception e) {
            ;
        }
        qreceiver = null;
        try {
            if (session != null)
                session.close();
        } catch (Exception e) {
            ;
        }
        session = null;
        try {
            if (qcon != null)
                qcon.close();
        } catch (Exception e) {
            ;
        }
        qcon = null;
    }

    /**
     * Null until connecte has run at least once.
     */
    public String getJndi() {
        return jndi;
    }
}
