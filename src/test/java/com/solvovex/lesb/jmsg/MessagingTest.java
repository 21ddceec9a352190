package com.solvovex.lesb.jmsg;

import static com.solvovex.lesb.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.HoldTrigger;
import com.solvovex.lesb.TestDb;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.jmsg.common.AppMsgSendPolicyUtil;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;
import com.solvovex.lesb.jmsg.source.MsgSendThread;
import com.solvovex.lesb.jmsg.source.STempToBufferThread;
import com.solvovex.lesb.jmsg.target.MsgHandleIntervalThread;
import com.solvovex.lesb.jmsg.target.RegularMsgListener;
import com.solvovex.lesb.msg.msgclient.MSGClient;
import com.solvovex.lesb.servlet.LesbConfigListener;

import busstub.BusServer;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Apps A, B and C in one program: an embedded broker, the bus stand-in, H2. */
public class MessagingTest {
	/**
	 * This one value serves as dbid, as each app's jgtz and as the source's actual dbid
	 * throughout.
	 */
	private static final String DBID = "101";
	/**
	 * The upper bound, in milliseconds, on every poll, receive and join in this class.
	 */
	private static final long WAIT = 90000L;

	@BeforeClass
	public static void start() throws Exception {
		// the handle scheduler retries a failed message every 10 minutes; a test cannot wait that
		// long. Sending needs no scheduler: each send wakes the engine threads.
		MsgHandleIntervalThread.HANDLE_INTERVAL = 2;
		// The dbid row is inserted before the settings are loaded in the last step of start.
		update("insert into be3u.app_para (csbh, csz) values ('dbid', ?)", DBID);
		// Each row routes (appid, msgtype) to a RecordingMsgHandler method: B handles T, FAIL
		// (through failFirst) and BYTYPE, and C handles BYTYPE and HOLD.
		String[][] handlers = { { "B", "T", "handle" }, { "B", "FAIL", "failFirst" }, { "B", "BYTYPE", "handle" }, { "C", "BYTYPE", "handle" }, { "C", "HOLD", "handle" } };
		for (String[] h : handlers)
			update("insert into dwlesb.msghandleconfig (appid, msgtype, msghandleclass, msghandlemethod) values (?, ?, ?, ?)",
					h[0], h[1], RecordingMsgHandler.class.getName(), h[2]);
		File registry = File.createTempFile("bus", ".properties");
		registry.deleteOnExit();
		try (FileWriter w = new FileWriter(registry)) {
			// The in-VM broker is non-persistent and has no JMX, so it lives only as long as this
			// JVM.
			w.write("jms.url=vm://msgtest?broker.persistent=false&broker.useJmx=false\n");
			for (String app : new String[] { "A", "B", "C" })
				w.write("app." + app + "=" + DBID + "\napp." + app + "." + DBID + "=dwjms/queue_" + app + ",1\n");
			// BYTYPE lists B and C as its members, and the policy lines let A send to B and B send
			// to C, which sendPolicyAllowsOnlyTheTargetsTheBusLists checks.
			w.write("msgtype.BYTYPE=B,C\npolicy.A." + DBID + "=B:" + DBID + "\npolicy.B." + DBID + "=C:" + DBID + "\n");
		}
		BusServer.start(registry.getPath(), 0);
		Properties p = new Properties();
		p.setProperty("appinstanceid", "A");
		p.setProperty("uddiaddress", BusServer.getUddiAddress());
		p.setProperty("msgAble", "true");
		p.setProperty("appidList", "A,B,C");
		// This program is app A with messaging switched on, and appidList names all three apps, so
		// B's and C's listeners also run here.
		LesbConfigListener.loadLesbConfig(MessagingTest.class, "test", p);
	}

	/** The stop (undeploy) path: afterwards B's queue listener takes nothing and the send thread has ended. */
	@AfterClass
	public static void stopEndsTheListenersAndThreads() throws Exception {
		// A null event is passed because the undeploy path is exercised without a servlet
		// container.
		new LesbConfigListener().contextDestroyed(null);
		BusServer.stop();
		// With create=false the client joins the broker that is still running rather than starting
		// a fresh one, so the queue it uses is the one B listened on.
		Connection c = new ActiveMQConnectionFactory("vm://msgtest?create=false").createConnection();
		try {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = s.createQueue("dwjms/queue_B");
			s.createProducer(queue).send(s.createTextMessage("停止后"));
			Thread.sleep(3000);
			// The message was sent after the stop and the wait gave any leftover listener time to
			// take it, so if it is still on the queue, nobody consumed it.
			assertNotNull("B's listener still takes messages", s.createConsumer(queue).receive(WAIT));
		} finally {
			c.close();
		}
		MsgSendThread.getInstance().join(WAIT);
		assertFalse(MsgSendThread.getInstance().isAlive());
	}

	@Test
	public void twoMessagesFromAToBReachTheHandlerInOrderAndMoveToHistory() throws Exception {
		// This overload leaves out the source, so the message comes from this app, A, as the msgid
		// check in assertHandled confirms; the other overload names A and passes a DataObject
		// instead of XML.
		String seq1 = MSGClient.sendMsg("B", "T", "第一条", XMLUtil.DataObjectToXmlString(content("一")));
		String seq2 = MSGClient.sendMsg("A", "B", "T", "第二条", content("二"));
		// The two contents are polled in send order, so a swap in handling order fails here.
		assertHandled(seq1, "一");
		assertHandled(seq2, "二");
		String seqs = "sourceseqid in (?, ?) and handleresult = '1'";
		awaitCount(2, "dwlesb.j_receiving_msg_his", seqs, seq1, seq2);
		awaitCount(2, "dwlesb.j_sending_msg_his", "seqid in (?, ?) and sendresult = '1'", seq1, seq2);
		assertEquals(0, count("dwlesb.j_receiving_msg_buffer", "sourceseqid in (?, ?)", seq1, seq2));
		assertEquals(0, count("dwlesb.j_sending_msg_buffer", "seqid in (?, ?)", seq1, seq2));
	}

	@Test
	public void sendRefusesAMessageToItselfAndAnOversizedOne() throws Exception {
		try {
			MSGClient.sendMsg("A", "A", "T", "自身", "<p/>");
			fail("a message to itself was taken");
		} catch (LESBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("自身"));
		}
		// 9765 * 1024 = 9999360 characters; the refusal's text must mention 9765K.
		char[] big = new char[9765 * 1024];
		java.util.Arrays.fill(big, 'x');
		try {
			MSGClient.sendMsg("A", "B", "T", "过大", new String(big));
			fail("an oversized message was taken");
		} catch (LESBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("9765K"));
		}
	}

	@Test(expected = MessageFormatException.class)
	public void messageWithoutControlFieldsIsAFormatError() throws Exception {
		DataObject msg = new DataObject();
		msg.put("_type", "MSG");
		msg.put("msgcontent", "<p/>");
		// The listener is called directly with only a type and a content and no source or target
		// fields.
		new RegularMsgListener("B", DBID).onMessage(msg);
	}

	@Test
	public void aMessageForAnotherAppOrJgtzIsFiledAndNotBuffered() throws Exception {
		// One message is addressed to another app (C) and one to B under a jgtz other than DBID;
		// B's listener must file both as not handled.
		for (String[] target : new String[][] { { "C", DBID }, { "B", "999" } }) {
			// Both seqids start with X ("XC", "XB"), which is what the LIKE 'X%' counts below
			// match.
			DataObject msg = TestDb.row("sourceseqid", "X" + target[0], "sourceappid", "A", "sourcejgtz", DBID, "sourceactualdbid", DBID,
					"targetappid", target[0], "targetjgtz", target[1], "msgtype", "T", "msgabstract", "错投", "msgcontent", "<p/>", "sourcelastseqid", "0");
			msg.put("msgcreatetime", new Date());
			new RegularMsgListener("B", DBID).onMessage(msg);
		}
		assertEquals(2, count("dwlesb.j_receiving_msg_his", "sourceseqid like 'X%' and handleresult = '0'"));
		assertEquals(0, count("dwlesb.j_receiving_msg_buffer", "sourceseqid like 'X%'"));
	}

	@Test
	public void aMessageBufferedWhileTheSendThreadIsBusyIsSentAfterItsPass() throws Exception {
		// the send thread is held in its pass at B's message to C, after source A's messages
		HoldTrigger.holdNextRow("dwlesb.j_sending_msg_his", MsgSendThread.class);
		MSGClient.sendMsg("B", "C", "HOLD", "占住", content("占住"));
		// The second message is not sent until the send thread is known to be stopped inside its
		// pass.
		HoldTrigger.awaitHeld();
		String seq = MSGClient.sendMsg("A", "B", "T", "其间", content("其间"));
		// buffered, and the transfer thread has woken the busy send thread
		awaitCount(1, "dwlesb.j_sending_msg_buffer", "seqid = ?", seq);
		// The transfer thread must have finished before release, so the buffered row is already
		// present when the held pass goes on.
		TestDb.await(() -> HoldTrigger.idle(STempToBufferThread.getInstance()));
		HoldTrigger.release();
		TestDb.await(() -> HoldTrigger.idle(MsgSendThread.getInstance()));
		// Once the send thread is idle again, the buffered message must have been sent without
		// another send to prompt it.
		assertEquals(0, count("dwlesb.j_sending_msg_buffer", "seqid = ?", seq));
		HashSet<String> handled = new HashSet<String>();
		for (int i = 0; i < 2; i++)
			handled.add(RecordingMsgHandler.HANDLED.poll(WAIT, TimeUnit.MILLISECONDS).getString("text"));
		assertEquals(new HashSet<String>(Arrays.asList("占住", "其间")), handled);
	}

	@Test
	public void failingHandlerLeavesTheMessageInTheBufferAndItIsRetried() throws Exception {
		String seq = MSGClient.sendMsg("A", "B", "FAIL", "先失败", content("重试"));
		// failFirst's counter is static, so only its first call in the whole run throws; the
		// buffer row records that one failure and the thrown text.
		awaitCount(1, "dwlesb.j_receiving_msg_buffer", "sourceseqid = ? and failtimes = 1 and lastfailinfo like '%处理失败%'", seq);
		assertHandled(seq, "重试");
		// After the retry succeeds, the history row keeps the failure count of 1.
		awaitCount(1, "dwlesb.j_receiving_msg_his", "sourceseqid = ? and failtimes = 1", seq);
	}

	@Test
	public void sendMsgByTypeSendsOneMessageToEachAppOfTheType() throws Exception {
		// sendMsgByType returns null here, unlike sendMsg, which returns a seqid.
		assertEquals(null, MSGClient.sendMsgByType("BYTYPE", "按类型", XMLUtil.DataObjectToXmlString(content("类型"))));
		awaitCount(1, "dwlesb.j_receiving_msg_his", "msgtype = 'BYTYPE' and targetappid = 'B'");
		awaitCount(1, "dwlesb.j_receiving_msg_his", "msgtype = 'BYTYPE' and targetappid = 'C'");
		// One message to each member, B and C, means exactly two HANDLED entries.
		for (int i = 0; i < 2; i++)
			assertEquals("类型", RecordingMsgHandler.HANDLED.poll(WAIT, TimeUnit.MILLISECONDS).getString("text"));
	}

	@Test
	public void sendMsgByTypeReportsASendThatFails() throws Exception {
		try {
			// A by-type send that is refused for size must raise its error to the caller, not
			// swallow it.
			MSGClient.sendMsgByType("BYTYPE", "过大", "x".repeat(9765 * 1024));
			fail("a refused send by type went unreported");
		} catch (LESBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("9765K"));
		}
	}

	@Test
	public void sendPolicyAllowsOnlyTheTargetsTheBusLists() {
		assertTrue(AppMsgSendPolicyUtil.checkMsgSendPolicy("A", DBID, "B", DBID));
		assertFalse(AppMsgSendPolicyUtil.checkMsgSendPolicy("A", DBID, "C", DBID));
		// another source is answered from its own list, not from A's
		assertTrue(AppMsgSendPolicyUtil.checkMsgSendPolicy("B", DBID, "C", DBID));
		// B's list names only C, so B to B is refused.
		assertFalse(AppMsgSendPolicyUtil.checkMsgSendPolicy("B", DBID, "B", DBID));
	}

	private static DataObject content(String text) {
		DataObject c = new DataObject();
		c.put("text", text);
		return c;
	}

	private static void assertHandled(String seqid, String text) throws Exception {
		DataObject para = RecordingMsgHandler.HANDLED.poll(WAIT, TimeUnit.MILLISECONDS);
		assertNotNull("message " + seqid + " was not handled", para);
		// The handler sees msgid as sourceapp_dbid_seqid, for example A_101_ followed by the seqid
		// sendMsg returned.
		assertEquals("A_" + DBID + "_" + seqid, para.getString("msgid"));
		assertEquals(text, para.getString("text"));
	}

	private static void awaitCount(int n, String table, String where, String... args) throws Exception {
		// Polls the count until it equals n; how long it waits is left to TestDb.await.
		TestDb.await(() -> count(table, where, args) == n);
	}

	private static int count(String table, String where, String... args) throws AppException {
		// Table and where are pasted into the SQL text and only args are bound, so the callers
		// pass fixed fragments only.
		return TestDb.query("select count(*) n from " + table + " where " + where, args).getInt(0, "n");
	}
}
