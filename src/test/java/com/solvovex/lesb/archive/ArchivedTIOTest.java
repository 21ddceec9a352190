/*
 * Calls a registered TIO through the web app's invokeService servlet, archives its record into an
 * in-memory Mongo with archiving on, and then repeats the same call. A finished record is answered
 * from the archive without running again. A record whose first run failed is restored to the live
 * table and run again. Setup registers the test service and TSEngine.getTFC and loads the config
 * with messaging off before Jetty starts, so the servlet can find both.
 */
package com.solvovex.lesb.archive;

import static org.junit.Assert.assertEquals;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.TestDb;
import com.solvovex.lesb.TestWebApp;
import com.solvovex.lesb.servlet.LesbConfigListener;
import com.solvovex.lesb.util.TSDataUtil;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.Random;

import de.bwaldvogel.mongo.MongoServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A TIO repeat call for an archived tsid (gdbz=1), through the servlet, answered from or restored out of the archive. */
public class ArchivedTIOTest {
	private static MongoServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port, and configure then points the archive at it with archiving on.
		server = MongoArchive.start(0);
		MongoArchive.configure(server, true);
		String register = "insert into dwlesb.serviceregistry (servicename, operationname, serviceclass, availableflag) values (?, ?, ?, '1')";
		// Each registry row makes a service.operation callable through the servlet by name.
		TestDb.update(register, "ArchiveTest", "pay", ArchiveTestTIO.class.getName());
		TestDb.update(register, "TSEngine", "getTFC", "com.solvovex.lesb.workFlow.TSEngine");
		Properties props = new Properties();
		props.setProperty("appinstanceid", "archive-test");
		props.setProperty("msgAble", "false");
		LesbConfigListener.loadLesbConfig(ArchivedTIOTest.class, "test", props);
		TestWebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestWebApp.stop();
		server.shutdownNow();
	}

	@Test
	public void finishedArchivedRecordIsAnsweredFromTheArchive() throws Exception {
		String tac = tac("TA1_ARCH_1", "");
		// The first run pays 100 and sets the TFC receipt R-100.
		assertEquals("100", call("ArchiveTest", "pay", "TA1_ARCH_1", tac).getString("paid"));
		MongoArchive.archive("TA1_ARCH_1");

		DataObject again = call("ArchiveTest", "pay", "TA1_ARCH_1", tac);
		assertEquals("100", again.getString("paid"));
		// tsflag 1 with gdbz "1" and no live row means the answer came from the archive, and the
		// record was not restored.
		assertEquals("1", again.getString("tsflag"));
		assertEquals("1", gdbzAndLiveRows("TA1_ARCH_1"));
		// The TFC is read back through the servlet while the record is still only in the archive.
		assertEquals("R-100", call("TSEngine", "getTFC", "TA1_ARCH_1", null).getString("receipt"));
		// The TAC matches exactly after the archive round trip, including its blob-sized memo.
		assertEquals(tac, TSDataUtil.readTAC("TA1_ARCH_1"));
	}

	@Test
	public void unfinishedArchivedRecordIsRestoredAndRun() throws Exception {
		String tac = tac("TA1_ARCH_2", "once");
		// fail=once makes the first run throw, which the servlet answers with _lesb__errcode_ -1.
		assertEquals("-1", call("ArchiveTest", "pay", "TA1_ARCH_2", tac).getString("_lesb__errcode_"));
		MongoArchive.archive("TA1_ARCH_2");

		DataObject again = call("ArchiveTest", "pay", "TA1_ARCH_2", tac);
		assertEquals("100", again.getString("paid"));
		// "0 1" means gdbz 0 plus a live row with tsflag 1: the record was restored and finished
		// in the live table.
		assertEquals("0 1", gdbzAndLiveRows("TA1_ARCH_2"));
	}

	/** A tac of 2000 random digits: its compressed form is over 700 bytes, so it is kept as a blob. */
	private static String tac(String tsid, String fail) throws Exception {
		StringBuilder memo = new StringBuilder();
		// The fixed seed 1 yields the same 2000 digits on every call, so repeated calls in a test
		// send identical tacs.
		Random random = new Random(1);
		while (memo.length() < 2000) {
			memo.append(random.nextInt(10));
		}
		DataObject tac = new DataObject();
		tac.put("amount", "100");
		tac.put("fail", fail);
		tac.put("memo", memo.toString());
		return XMLUtil.DataObjectToXmlString(tac);
	}

	private static DataObject call(String service, String operation, String tsid, String tac) throws Exception {
		DataObject para = new DataObject();
		para.put("tsid", tsid);
		if (tac != null) {
			para.put("tac", tac);
		}
		// Encoded as GBK, the charset TestWebApp.get also reads answers in.
		String xmlPara = URLEncoder.encode(XMLUtil.DataObjectToXmlString(para), "GBK");
		return XMLUtil.xmlStringToDataObject(TestWebApp.get("/dwlesbservlet/invokeService?serviceName=" + service
				+ "&operationName=" + operation + "&xmlPara=" + xmlPara));
	}

	/** gdbz, then the live row's tsflag if there is one. */
	private static String gdbzAndLiveRows(String tsid) throws Exception {
		// nvl2 adds " " plus tsflag only when a live row joins. For example, gdbz 1 with no live
		// row gives "1", and gdbz 0 with live tsflag 1 gives "0 1".
		return TestDb.query("select a.gdbz || nvl2(c.tsid, ' ' || c.tsflag, '') s from dwlesb.tradingarchiving a"
				+ " left join dwlesb.tradingcredential c on c.tsid = a.tsid where a.tsid = ?", tsid).getString(0, "s");
	}
}
