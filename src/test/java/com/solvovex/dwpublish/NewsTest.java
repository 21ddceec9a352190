package com.solvovex.dwpublish;

import static com.solvovex.lesb.TestDb.await;
import static com.solvovex.lesb.TestDb.query;
import static com.solvovex.lesb.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvovex.apps.dwpublish.publisher.PLHClient;
import com.solvovex.dwpublish.publiser.NewsPublishThread;
import com.solvovex.dwpublish.publiser.PTempNewsToBufferThread;
import com.solvovex.dwpublish.subscriber.JNewsListener;
import com.solvovex.dwpublish.subscriber.NewsHandleIntervalThread;
import com.solvovex.dwpublish.subscriber.NewsHandleThread;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.lesb.HoldTrigger;
import com.solvovex.lesb.TestDb;
import com.solvovex.lesb.jmsg.exception.MessageFormatException;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import busstub.BusServer;

/**
 * News from publisher A to subscribers B and C in one program (appidList=A,B,C): an embedded broker,
 * the bus stand-in (queues, subscribers) and H2, with the engine threads the listener starts.
 */
public class NewsTest {
	/**
	 * The jgtz of every app in the registry, also stored as the dbid app parameter.
	 */
	private static final String DBID = "101";
	private static BrokerService broker;
	private static File registry;
	private static int busPort;

	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("newstest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// Z is given B's queue QB with flag 0, which the MISROUTED case relies on. Each
		// subscribers entry lists subscriber:jgtz pairs for one publisher and news name.
		registry = File.createTempFile("newsbus", ".properties");
		registry.deleteOnExit();
		Files.write(registry.toPath(), String.join("\n", "jms.url=vm://newstest?create=false",
				"app.A.101=QA,1", "app.B.101=QB,1", "app.C.101=QC,1", "app.Z.101=QB,0",
				"subscribers.A.101.NEWS=B:101,C:101", "subscribers.A.101.MAG=B:101", "subscribers.A.101.FLAKY=C:101",
				"subscribers.A.101.SKIPPED=B:101", "subscribers.A.101.MISROUTED=Z:101", "subscribers.A.101.HOLD=C:101",
				"subscribers.B.101.HOLD=C:101", "subscribers.A.101.LATE=C:101").getBytes(StandardCharsets.UTF_8));
		busPort = BusServer.start(registry.getPath(), 0);
		update("insert into be3u.app_para (csbh, csz) values (?, ?)", "dbid", DBID);
		String handler = RecordingNewsHandler.class.getName();
		String config = "insert into dwpublish.news_handle_config (subscriberid, newsname, eventname, newshandleclass, newshandlemethod, ignored) values (?, ?, ?, ?, ?, ?)";
		// B and C handle NEWS through methods b and c, and C handles FLAKY through flaky. Each
		// call is recorded under its own name.
		update(config, "B", "NEWS", "EVT", handler, "b", "0");
		update(config, "C", "NEWS", "EVT", handler, "c", "0");
		update(config, "C", "FLAKY", "EVT", handler, "flaky", "0");
		// Rows with ignored=1 name a handler class that is never resolved. The passing SKIPPED
		// test shows such news goes to history without reaching any handler.
		for (String[] ignored : new String[][] { { "B", "SKIPPED" }, { "C", "HOLD" }, { "C", "LATE" } })
			update(config, ignored[0], ignored[1], "EVT", "no.such.Handler", "none", "1");
		// B's MAG is handled through SUBClient.handleMsgMal, which reaches
		// RecordingNewsHandler.mag through the news_function row below.
		update(config, "B", "MAG", "MAG", "com.solvovex.apps.dwpublish.subscriber.SUBClient", "handleMsgMal", "0");
		update("insert into dwpublish.news_function (subscriberid, newstypeid, newshandleclass, newshandlemethod) values (?, ?, ?, ?)",
				"B", "MAG", handler, "mag");
		// the handle scheduler retries a failed news every 10 minutes; a test cannot wait that long.
		// Publishing needs no scheduler: each publish wakes the engine threads.
		NewsHandleIntervalThread.handleInterval = 2;
		// Running as instance B with appidList A,B,C, this JVM both publishes as A and subscribes
		// as B and C.
		Properties p = new Properties();
		p.setProperty("appinstanceid", "B");
		p.setProperty("uddiaddress", BusServer.getUddiAddress());
		p.setProperty("msgAble", "true");
		p.setProperty("appidList", "A,B,C");
		p.setProperty("isSaveMsgNewsHis", "true");
		// Must come last, because the engine it starts reads the bus address and the rows inserted
		// above.
		LesbConfigListener.loadLesbConfig(NewsTest.class, "test", p);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The listener is shut down first, so its threads stop before the bus and broker they use
		// go away.
		new LesbConfigListener().contextDestroyed(null);
		BusServer.stop();
		broker.stop();
	}

	@Test
	public void newsOfAReachesTheHandlersOfBAndCInOrderAndMovesToHistory() throws Exception {
		// B's and C's rows are all buffered before B's handle thread runs, and C's thread runs after B's is done
		LesbConfigListener.isRunNewsHandle = true;
		NewsHandleThread.removeNewsHandleThread("B");
		NewsHandleThread.removeNewsHandleThread("C");
		// Waits until only one NewsHandleThread is left alive, so neither B's nor C's thread can
		// take rows early.
		await(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NewsHandleThread).count() == 1);
		PLHClient.publishNews("A", "NEWS", "EVT", content("n1"));
		PLHClient.publishNews("A", "NEWS", "EVT", content("n2"));
		// 2 news × 2 subscribers = 4 buffered rows, all present before any handling starts.
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_buffer where newsname = ?", "NEWS") == 4);
		NewsHandleThread.addNewsHandleThread("B");
		// With only B's thread running, B's two rows reach history while C's stay buffered.
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ? and subscriberid = 'B'", "NEWS") == 2);
		NewsHandleThread.addNewsHandleThread("C");
		// C's two rows then bring the handled total to 4.
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ? and handleresult = '1'", "NEWS") == 4);
		assertEquals(Arrays.asList("n1", "n2"), RecordingNewsHandler.calls("B"));
		assertEquals(Arrays.asList("n1", "n2"), RecordingNewsHandler.calls("C"));
		// On the publisher side, both news moved from buffer to history, and no handler call
		// failed.
		assertEquals(2, count("select count(*) n from dwpublish.j_publish_news_his where newsname = ?", "NEWS"));
		assertEquals(0, count("select count(*) n from dwpublish.j_publish_news_buffer where newsname = ?", "NEWS"));
		assertEquals(0, count("select count(*) n from dwpublish.j_subscribe_news_buffer where newsname = ?", "NEWS"));
		assertEquals(0, count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ? and handlefailtimes > 0", "NEWS"));
	}

	@Test
	public void newsBufferedWhileThePublishThreadIsBusyIsPublishedAfterItsPass() throws Exception {
		// the publish thread is held in its pass at B's news, after publisher A's news
		HoldTrigger.holdNextRow("dwpublish.j_publish_news_his", NewsPublishThread.class);
		PLHClient.publishNews("B", "HOLD", "EVT", content("h1"));
		HoldTrigger.awaitHeld();
		// A's news arrives while that pass is held, so the publish thread cannot take the wake-up
		// right away.
		PLHClient.publishNews("A", "HOLD", "EVT", content("h2"));
		// buffered, and the transfer thread has woken the busy publish thread
		await(() -> count("select count(*) n from dwpublish.j_publish_news_buffer where publisherid = 'A' and newsname = ?", "HOLD") == 1);
		// The transfer thread must have buffered A's news, woken the publish thread and gone idle
		// before the release.
		await(() -> HoldTrigger.idle(PTempNewsToBufferThread.getInstance()));
		HoldTrigger.release();
		// After the release, the publish thread ends its pass and runs another that picks up A's
		// news. The buffer empties and C gets both news.
		await(() -> HoldTrigger.idle(NewsPublishThread.getInstance()));
		assertEquals(0, count("select count(*) n from dwpublish.j_publish_news_buffer where newsname = ?", "HOLD"));
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ?", "HOLD") == 2);
	}

	@Test
	public void newsPublishedWhileTheBusIsDownReachesItsSubscriberOnceTheBusIsBack() throws Exception {
		BusServer.stop();
		try {
			PLHClient.publishNews("A", "LATE", "EVT", content("l1"));
			// the publish pass cannot ask the bus for the subscribers, and keeps the news
			await(() -> count("select count(*) n from dwpublish.j_publish_news_temp where newsname = ?", "LATE") == 0
					&& HoldTrigger.idle(PTempNewsToBufferThread.getInstance()) && HoldTrigger.idle(NewsPublishThread.getInstance()));
			// The news waits in the publish buffer, not in temp, until the bus can be asked again.
			assertEquals(1, count("select count(*) n from dwpublish.j_publish_news_buffer where newsname = ?", "LATE"));
		} finally {
			// Restarted on the same port, since the engine still holds the address from setup.
			BusServer.start(registry.getPath(), busPort);
		}
		// A second publish wakes the engine, and the waiting l1 is sent along with l2, which makes
		// two history rows.
		PLHClient.publishNews("A", "LATE", "EVT", content("l2"));
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ?", "LATE") == 2);
	}

	@Test
	public void magazineIsHandledThroughSUBClientByTheNewsFunctionHandler() throws Exception {
		PLHClient.publishMag("A", "MAG", content("m1"));
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ? and handleresult = '1'", "MAG") == 1);
		// The record shows publisherid/newstypeid/n as SUBClient passed them to mag.
		assertEquals(Arrays.asList("A/MAG/m1"), RecordingNewsHandler.calls("MAG"));
	}

	@Test
	public void failedHandlingIsRecordedAndRetried() throws Exception {
		PLHClient.publishNews("A", "FLAKY", "EVT", content("f1"));
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ?", "FLAKY") == 1);
		// flaky fails its first call. The handle scheduler, with the shortened interval from
		// setup, retries it, so there is one history row.
		assertEquals(Arrays.asList("f1 failed", "f1"), RecordingNewsHandler.calls("FLAKY"));
		DataStore his = query("select handleresult, handlefailtimes, lastfailinfo from dwpublish.j_subscribe_news_his where newsname = ?", "FLAKY");
		assertEquals("1", his.getString(0, "handleresult"));
		assertEquals(1, his.getInt(0, "handlefailtimes"));
		// "not yet" is the resulttext that the handler returns with code 0.
		assertTrue(his.getString(0, "lastfailinfo"), his.getString(0, "lastfailinfo").contains("not yet"));
	}

	@Test
	public void ignoredNewsIsSkippedAndMovesToHistory() throws Exception {
		PLHClient.publishNews("A", "SKIPPED", "EVT", content("s1"));
		// SKIPPED is ignored for B, so its row goes to history as handled without a handler call,
		// and no buffer row is left.
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where newsname = ? and handleresult = '1'", "SKIPPED") == 1);
		assertEquals(0, count("select count(*) n from dwpublish.j_subscribe_news_buffer where newsname = ?", "SKIPPED"));
	}

	@Test
	public void newsWithoutControlFieldsIsRejectedAndNewsForAnotherAppIsFiled() throws Exception {
		try {
			// An empty DataObject lacks every control field, so onMessage must throw
			// MessageFormatException.
			new JNewsListener("B", DBID).onMessage(new DataObject());
			fail("news without control fields accepted");
		} catch (MessageFormatException e) {
			// expected
		}
		// news for another subscriber, or for B under another jgtz, is filed and neither buffered nor handled
		for (String[] to : new String[][] { { "Y", DBID }, { "B", "999" } }) {
			// The X prefix on publishseqid keeps these rows apart from engine-made ones in the
			// counts below.
			DataObject news = TestDb.row("publishseqid", "X" + to[0], "publisherid", "A", "publisherjgtz", DBID, "publisheractualdbid", DBID,
					"subscriberid", to[0], "subscriberjgtz", to[1], "newsname", "MISROUTED", "eventname", "EVT", "newscontent", "<p/>", "publishlastseqid", "0");
			news.put("newscreatetime", new Date());
			new JNewsListener("B", DBID).onMessage(news);
		}
		// Both rows land in history with handleresult 0, and neither is buffered.
		assertEquals(2, count("select count(*) n from dwpublish.j_subscribe_news_his where publishseqid like 'X%' and handleresult = '0'"));
		assertEquals(0, count("select count(*) n from dwpublish.j_subscribe_news_buffer where publishseqid like 'X%'"));
		// Z's queue is B's: B's listener files the news in its history as not meant for it
		PLHClient.publishNews("A", "MISROUTED", "EVT", content("z1"));
		await(() -> count("select count(*) n from dwpublish.j_subscribe_news_his where subscriberid = ? and handleresult = '0'", "Z") == 1);
		DataStore his = query("select h.createtime his, p.createtime pub from dwpublish.j_subscribe_news_his h, dwpublish.j_publish_news_his p"
				+ " where h.publishseqid = p.seqid and h.subscriberid = ?", "Z");
		// The filed row's createtime equals that of the publish-history row it joins by seqid.
		assertEquals(his.getDate(0, "pub"), his.getDate(0, "his"));
	}

	/**
	 * The news content is a single field n, which RecordingNewsHandler reads and records.
	 */
	private static DataObject content(String n) {
		DataObject vdo = new DataObject();
		vdo.put("n", n);
		return vdo;
	}

	/**
	 * Reads column n of the first row, so each query must alias its count as n.
	 */
	private static int count(String text, String... args) throws Exception {
		return query(text, args).getInt(0, "n");
	}
}
