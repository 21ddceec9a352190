/*
 * Runs transaction services end to end as a client would. The class setup loads settings, starts
 * the web app, and writes a temporary registry that points four services at the app's servlet and
 * OTODemo at its JSON servlet. It then starts BusServer on a free port, points UddiClient at it
 * and registers the nested provider classes in dwlesb.serviceregistry. Each test drives a DemoTCO,
 * which asks for a tsid and calls doTS, while nested TIO, TDO, SIO and OTO subclasses answer. RUNS
 * counts how often a provider body runs for each tsid, so a repeated doTS that only returns the
 * stored result leaves the count unchanged.
 */
package com.solvovex.lesb.workFlow;

import static com.solvovex.lesb.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvovex.apps.process.component.receivetask.ReceiveTaskExecutor;
import com.solvovex.apps.process.util.ProcessUtil;
import com.solvovex.framework.common.BusinessNames;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.PRBean;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.framework.workFlow.ACO;
import com.solvovex.lesb.TestDb;
import com.solvovex.lesb.TestWebApp;
import com.solvovex.lesb.serviceclient.LocalServiceClient;
import com.solvovex.lesb.serviceengine.UddiClient;
import com.solvovex.lesb.servlet.LesbConfigListener;
import com.solvovex.lesb.util.TSUtil;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import busstub.BusServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Transaction services through the bus stand-in, the servlets and TSUtil, as a client application calls them. */
public class TransactionServiceTest {
	/**
	 * Written by the providers and read by the test thread; the map is concurrent and is keyed by
	 * tsid.
	 */
	static final Map<String, Integer> RUNS = new ConcurrentHashMap<String, Integer>();
	/** Compresses to well over 700 bytes. */
	static final String BIG = new BigInteger(8000, new Random(7)).toString(36);

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("appinstanceid", "ts-test");
		p.setProperty("netAble", "true");
		LesbConfigListener.loadLesbConfig(TransactionServiceTest.class, "test", p);
		String base = TestWebApp.start();
		// Written in BusServer's registry format; the property spelling "protocal" is the one it
		// reads.
		File reg = File.createTempFile("ts-registry", ".properties");
		reg.deleteOnExit();
		try (FileWriter w = new FileWriter(reg)) {
			for (String svc : new String[] { "TSDemo", "TSRelay", "TSTarget", "ProcDemo" })
				w.write("service." + svc + ".url=" + base + "/services/ServiceProxy\nservice." + svc + ".protocal=servlet\n");
			w.write("service.OTODemo.url=" + base + "/dwlesbjsonservlet\nservice.OTODemo.protocal=http-json\n");
		}
		// Port 0 makes BusServer bind a free port.
		BusServer.start(reg.getPath(), 0);
		UddiClient.getInstance().setUddiAddress(BusServer.getUddiAddress());
		// APP1 is the value read back as _process_esb_req_appid in the process seed test.
		BusinessNames.APPID = "APP1";
		update("insert into be3u.app_para (csbh, csz) values ('dbid', 'A1')");
		// pay writes one row per run here, so counting rows shows which runs were kept and which
		// were rolled back.
		update("create table dwlesb.tsdemo (tsid varchar2(100))");
		register("TSDemo", "getTsid", DemoTIO.class, "getTsid");
		register("TSDemo", "pay", DemoTIO.class, "pay");
		register("TSDemo", "startProcess", DemoTIO.class, "startProcess");
		// getTFC is answered by TSEngine's own method.
		register("TSDemo", "getTFC", TSEngine.class, "getTFC");
		register("TSRelay", "getTsid", RelayTIO.class, "getTsid");
		register("TSRelay", "relay", RelayTIO.class, "relay");
		register("TSTarget", "take", TargetSIO.class, "take");
		register("ProcDemo", "open", ProcSIO.class, "open");
		// This operation is reached through the http-json entry, so OTODemo is relayed as JSON.
		register("OTODemo", "runOTO", DemoOTO.class, "runOTO");
	}

	@AfterClass
	public static void stop() throws Exception {
		BusServer.stop();
		TestWebApp.stop();
	}

	@Test
	public void doTSRunsTheProviderOnceAndTheRepeatReturnsTheStoredResultFromTheBlobColumns() throws Exception {
		// BIG is the payload. The second doTS must return the same text while RUNS stays at 1,
		// which shows the result was stored and read back rather than recomputed.
		DemoTCO tco = new DemoTCO("TSDemo", "pay", "payload", BIG);
		String tsid = tco.getTsid();
		assertTrue(tsid, tsid.matches("TA1_\\d\\d_1\\d{19}"));
		PRBean first = tco.doTS(tsid);
		assertEquals(PRBean.ALLDONE, first.getWorkFlag());
		assertEquals("done:" + BIG, first.getReportText());
		assertEquals("done:" + BIG, tco.doTS(tsid).getReportText());
		assertEquals(1, (int) RUNS.get(tsid));
		assertEquals("2,2", query("select tacmode || ',' || trcmode m from dwlesb.tradingcredential where tsid=?", tsid));
		// Across these tests tfcflag reads "0" when pay set no TFC, "1" after setTFC and "2" after
		// a refusal.
		assertEquals("0", getTFC(tsid).getString("tfcflag"));
	}

	@Test
	public void aRefusalRollsBackTheMethodsWritesAndIsStored() throws Exception {
		// pay inserts its row and then returns setTSRefused; the row count of 0 shows the insert
		// was rolled back even though the refusal is stored with tsflag "2".
		DemoTCO tco = new DemoTCO("TSDemo", "pay", "action", "refuse");
		String tsid = tco.getTsid();
		PRBean pr = tco.doTS(tsid);
		assertEquals(PRBean.NOTHINGDONE, pr.getWorkFlag());
		assertEquals("refused:余额不足", pr.getReportText());
		assertEquals("0", query("select count(*) n from dwlesb.tsdemo where tsid=?", tsid));
		DataObject ts = TSUtil.getTS(tsid);
		assertEquals("2", ts.getString("tsflag"));
		assertEquals("refuse", ((DataObject) ts.get("tac")).getString("action"));
		assertEquals("2", getTFC(tsid).getString("tfcflag"));
		// Repeating the call answers the stored refusal without running pay again, so RUNS stays
		// at 1.
		assertEquals(PRBean.NOTHINGDONE, tco.doTS(tsid).getWorkFlag());
		assertEquals(1, (int) RUNS.get(tsid));
	}

	@Test
	public void afterAFailureTheSameTsidWithAnotherTacIsRefusedAndWithTheSameTacRuns() throws Exception {
		// The first run throws because RUNS is 1. A TAC with a different action on the same tsid
		// is then refused without running pay. Retrying with the original TAC runs pay again, so
		// RUNS is 2, and only that run's row remains.
		DemoTCO tco = new DemoTCO("TSDemo", "pay", "action", "failFirst");
		String tsid = tco.getTsid();
		assertError(tco, tsid, "支付失败");
		assertError(new DemoTCO("TSDemo", "pay", "action", "other"), tsid, "请求票据与已有票据不一致");
		assertEquals(PRBean.ALLDONE, tco.doTS(tsid).getWorkFlag());
		assertEquals(2, (int) RUNS.get(tsid));
		assertEquals("1", query("select count(*) n from dwlesb.tsdemo where tsid=?", tsid));
	}

	@Test
	public void theTfcIsSetOncePerTsidAndReadBack() throws Exception {
		// pay finds the tfc key and stores a TFC whose note is BIG; the test's own second setTFC
		// must then fail with "已设置过TFC".
		DemoTCO tco = new DemoTCO("TSDemo", "pay", "tfc", BIG);
		String tsid = tco.getTsid();
		tco.doTS(tsid);
		DataObject tfc = getTFC(tsid);
		assertEquals("1", tfc.getString("tfcflag"));
		assertEquals(BIG, tfc.getString("note"));
		assertEquals("2", query("select tfcmode m from dwlesb.tradingcredential where tsid=?", tsid));
		try {
			TSUtil.setTFC(tsid, tfc);
			fail();
		} catch (AppException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("已设置过TFC"));
		}
	}

	@Test
	public void anOtoIsInitialisedOnceAndWorksInBatchesUntilDone() throws Exception {
		// initTSS runs once; batches run until isAllObjectDone sees 3, and getDoneTRC answers "3".
		// The repeat call returns the stored "done:3", with RUNS still at 1.
		DemoTCO tco = new DemoTCO("OTODemo", "runOTO", "action", "oto");
		String tsid = tco.getTsid();
		assertEquals("done:3", tco.doTS(tsid).getReportText());
		assertEquals("done:3", tco.doTS(tsid).getReportText());
		assertEquals(1, (int) RUNS.get(tsid));
		assertEquals(3, (int) DemoOTO.BATCHES.get(tsid));
	}

	/** Another call finishes the TS between two batches: the next batch's lock reads that and answers its result. */
	@Test
	public void anOtoWhoseTsIsFinishedBetweenBatchesAnswersTheStoredResult() throws Exception {
		DemoTCO tco = new DemoTCO("OTODemo", "runOTO", "action", "elsewhere");
		// The result is "elsewhere", written into the credential after the first batch, not a
		// batch count.
		assertEquals("done:elsewhere", tco.doTS(tco.getTsid()).getReportText());
	}

	@Test
	public void aTdoForwardsTheTsToAnotherServiceWithTheSameTsid() throws Exception {
		DemoTCO tco = new DemoTCO("TSRelay", "relay", "payload", "42");
		String tsid = tco.getTsid();
		// RelayTIO hands the TS to DemoTDO, which sends payload 42 as amount to TSTarget.take. The
		// answer "tsid/42" comes back as result, giving "done:" + tsid + "/42".
		assertEquals("done:" + tsid + "/42", tco.doTS(tsid).getReportText());
	}

	@Test
	public void anSioStartsAProcessAndRunsItsAutomaticTasksAfterTheCall() throws Exception {
		DataObject para = new DataObject();
		para.put("amount", "5");
		// open starts a process with para as its data and returns the piid. The test then checks
		// that amount was stored and that the piid is listed in ATPiids after the call.
		String piid = LocalServiceClient.invokeService("ProcDemo", "open", para).getString("piid");
		assertEquals("5", ProcessUtil.getProcessInstance(piid).getString("amount"));
		assertTrue(ProcessUtil.getATPiids().contains(piid));
	}

	/**
	 * The worker thread starts the TradingAgentProcess and stores its seed; TIO registers the piid on the tsid, and
	 * storing the TS's result fires that receive task.
	 */
	@Test
	public void aTioStartsTheTradingAgentProcessAndItsReceiveTaskFiresWhenTheTrcIsStored() throws Exception {
		DemoTCO tco = new DemoTCO("TSDemo", "startProcess", "amount", "5");
		String tsid = tco.getTsid();
		// The report text after "done:" is the value that doNewProcessByService returned inside
		// the TIO.
		String tappiid = tco.doTS(tsid).getReportText().substring("done:".length());
		assertEquals(tappiid, query("select tappiid from dwlesb.tapregister where tsid=?", tsid));
		assertTrue(ReceiveTaskExecutor.getFiredTappiids().contains(tappiid));
		assertEquals("bljg1:TradingAgentProcess", ProcessUtil.getProcessInstance(tappiid).getString("pdaid"));
		assertEquals(tsid, ProcessUtil.getProcessInstance(tappiid).getString("_process_tsid"));
		DataObject seed = ProcessUtil.getCalleeSeed(tappiid);
		assertEquals("5", seed.getString("amount"));
		assertEquals("APP1", seed.getString("_process_esb_req_appid"));
	}

	/** A TIO or OTO that asks for an object class it cannot make gets the cause, not null. */
	@Test
	public void anObjectClassWithoutANoArgumentConstructorIsRefusedWithTheCause() {
		// Both TIO and OTO must throw when asked to make a class that has no no-argument
		// constructor, and the cause must be the InstantiationException.
		for (Callable<ACO> make : Arrays.<Callable<ACO>>asList(() -> new DemoTIO().newACO(NoDefaultACO.class),
				() -> new DemoOTO().newACO(NoDefaultACO.class))) {
			try {
				make.call();
				fail();
			} catch (Exception e) {
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InstantiationException);
			}
		}
	}

	/**
	 * doTS must throw an AppException whose message contains the given text; returning normally
	 * fails the test.
	 */
	private static void assertError(DemoTCO tco, String tsid, String text) {
		try {
			tco.doTS(tsid);
			fail();
		} catch (AppException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	private static DataObject getTFC(String tsid) throws Exception {
		DataObject para = new DataObject();
		para.put("tsid", tsid);
		return LocalServiceClient.invokeService("TSDemo", "getTFC", para);
	}

	private static void register(String service, String operation, Class<?> cls, String method) throws AppException {
		update("insert into dwlesb.serviceregistry (servicename, operationname, serviceclass, servicemethod, availableflag)"
				+ " values (?, ?, ?, ?, '1')", service, operation, cls.getName(), method);
	}

	private static String query(String text, String tsid) throws AppException {
		DataStore ds = TestDb.query(text, tsid);
		// Returns the first column of the first row; callers select a single column, so the key
		// order of the row does not matter.
		return ds.getString(0, ds.get(0).keySet().iterator().next());
	}

	static void count(String tsid) {
		// The first run for a tsid stores 1, and each later run adds 1.
		RUNS.merge(tsid, 1, Integer::sum);
	}

	/** The client side: asks for a tsid, sends a TAC of one entry, reports the TRC's result or refusal text. */
	public static class DemoTCO extends TCO {
		private final String service, method, key, value;

		DemoTCO(String service, String method, String key, String value) {
			this.service = service;
			this.method = method;
			this.key = key;
			this.value = value;
		}

		protected String getServiceName() {
			return service;
		}

		protected String getServiceMethod() {
			return method;
		}

		/**
		 * Every TAC carries the tsid plus the one entry given to the constructor.
		 */
		protected DataObject getTAC(String tsid) {
			DataObject tac = new DataObject();
			tac.put("tsid", tsid);
			tac.put(key, value);
			return tac;
		}

		protected String callbackWhenTSDone(String tsid, DataObject trc) throws AppException {
			return "done:" + trc.getString("result");
		}

		protected String callbackWhenTSRefused(String tsid, DataObject trc) throws AppException {
			return "refused:" + trc.getString("tsRefusedtext");
		}
	}

	/** A provider: writes a row, then refuses, fails on its first run, sets a TFC or answers the payload. */
	public static class DemoTIO extends TIO {
		/**
		 * count and the insert come before any branch, so refused and failing runs are counted too
		 * and leave a row that the rollback must remove.
		 */
		public DataObject pay(String tsid, DataObject tac) throws Exception {
			count(tsid);
			sql.setSql("insert into dwlesb.tsdemo (tsid) values (?)");
			sql.setString(1, tsid);
			sql.executeUpdate();
			DataObject trc = new DataObject();
			String action = tac.getString("action", "");
			if ("refuse".equals(action)) {
				trc.put("tsRefusedtext", "余额不足");
				return setTSRefused(trc);
			}
			// RUNS is 1 only on the first run for this tsid; the retry sees 2 and goes on.
			if ("failFirst".equals(action) && RUNS.get(tsid) == 1)
				throw new AppException("支付失败");
			if (tac.containsKey("tfc")) {
				DataObject tfc = new DataObject();
				tfc.put("note", tac.getString("tfc"));
				TSUtil.setTFC(tsid, tfc);
			}
			// Without a payload entry the result is "ok".
			trc.put("result", tac.getString("payload", "ok"));
			return setTSDone(trc);
		}

		public DataObject startProcess(String tsid, DataObject tac) throws Exception {
			DataObject trc = new DataObject();
			// The TAC becomes the process data; amount 5 shows up in the callee seed.
			trc.put("result", doNewProcessByService("biz", "bljg1", "pd1", tac));
			return setTSDone(trc);
		}
	}

	/**
	 * Has only a one-argument constructor, so it cannot be made reflectively without arguments.
	 */
	public static class NoDefaultACO extends ACO {
		public NoDefaultACO(String name) {
		}
	}

	/** Forwards its TS to TSTarget.take with the same tsid. */
	public static class RelayTIO extends TIO {
		public DataObject relay(String tsid, DataObject tac) throws Exception {
			return setTSDone(new DemoTDO().doTS(tsid));
		}
	}

	public static class DemoTDO extends TDO {
		protected String getServiceName() {
			return "TSTarget";
		}

		protected String getServiceMethod() {
			return "take";
		}

		/**
		 * Keeps the tsid and renames the source's payload to amount for the target.
		 */
		protected DataObject convertToTargetTAC(String tsid, DataObject sourceTac) throws AppException {
			DataObject tac = new DataObject();
			tac.put("tsid", tsid);
			tac.put("amount", sourceTac.getString("payload"));
			return tac;
		}

		/**
		 * The target's got value becomes the source's result, which DemoTCO reports after "done:".
		 */
		protected DataObject covertToSourceTRCWhenTSDone(String tsid, DataObject trc) throws AppException {
			DataObject result = new DataObject();
			result.put("result", trc.getString("got"));
			return result;
		}

		protected DataObject covertToSourceTRCWhenTSRefused(String tsid, DataObject trc) {
			return trc;
		}
	}

	/** The other application's provider that the TDO forwards to: answers done with the tsid and amount it got. */
	public static class TargetSIO extends SIO {
		public DataObject take(DataObject para) throws AppException {
			DataObject trc = new DataObject();
			trc.put("tsflag", "1");
			// The TAC arrives as an XML string under tac, next to the tsid, so it is parsed before
			// amount is read.
			trc.put("got", para.getString("tsid") + "/" + XMLUtil.xmlStringToDataObject(para.getString("tac")).getString("amount"));
			return trc;
		}
	}

	public static class ProcSIO extends SIO {
		public DataObject open(DataObject para) throws Exception {
			DataObject result = new DataObject();
			result.put("piid", doNewProcessByService("biz", "bljg1", "pd1", para));
			return result;
		}
	}

	/** Three batches, then done; with action "elsewhere" another call finishes the TS after the first batch. */
	public static class DemoOTO extends OTO {
		/**
		 * Batch counts keyed by tsid, which is also the objectId passed to the batch methods.
		 */
		static final Map<String, Integer> BATCHES = new ConcurrentHashMap<String, Integer>();
		/** The TSs that another call finishes after the first batch. */
		static final Set<String> ELSEWHERE = ConcurrentHashMap.newKeySet();

		public void initTSS(String tsid, DataObject para) throws AppException {
			count(tsid);
			// Resetting to 0 here matters: isAllObjectDone unboxes this entry and would throw if
			// initTSS had not run.
			BATCHES.put(tsid, 0);
			if ("elsewhere".equals(para.getString("action", "")))
				ELSEWHERE.add(tsid);
		}

		public boolean isAllObjectDone(String objectId) {
			// All work is done once three batches have run.
			return BATCHES.get(objectId) >= 3;
		}

		public void doSomeObject(String objectId) throws AppException {
			BATCHES.merge(objectId, 1, Integer::sum);
			if (ELSEWHERE.contains(objectId))
				update("update dwlesb.tradingcredential set tsflag='1', trcmode='3', trc=? where tsid=?", "<p><s result=\"elsewhere\"/></p>", objectId);
		}

		public DataObject getDoneTRC(String objectId) {
			DataObject trc = new DataObject();
			// The result is the batch count as text, "3" after a normal run.
			trc.put("result", String.valueOf(BATCHES.get(objectId)));
			return trc;
		}
	}
}
