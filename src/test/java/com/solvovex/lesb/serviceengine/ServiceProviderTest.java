/*
 * Starts an embedded web app once for the class, after loading settings from properties and
 * inserting rows into dwlesb.serviceregistry. The rows include one with availableflag 0 and one
 * whose class cannot be loaded. The tests then call the registered services three ways: through
 * ServletClient on the XML servlet, by a raw JSON POST, and by SOAP through WebServiceClient. They
 * check the replies' error codes and texts, and the dwlesb.biz_log rows that the calls write. The
 * static base URL, set in the class setup, is shared by every call helper.
 */
package com.solvovex.lesb.serviceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.TestDb;
import com.solvovex.lesb.TestWebApp;
import com.solvovex.lesb.dwlesbservlet.ServiceProxyInvokeServiceServlet;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.servlet.LesbConfigListener;
import com.solvovex.lesb.util.ServletClient;
import com.solvovex.lesb.util.WebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The provider side: services registered in dwlesb.serviceregistry answered by the XML servlet, the JSON servlet and SOAP. */
public class ServiceProviderTest {
	/**
	 * Stored as the serviceclass column, so the engine loads ShopSIO by this name.
	 */
	private static final String SHOP = ShopSIO.class.getName();
	/**
	 * Root URL answered by TestWebApp.start; every helper below builds its request URL from it.
	 */
	private static String base;

	@BeforeClass
	public static void startWebApp() throws Exception {
		Properties props = new Properties();
		props.setProperty("appinstanceid", "provider-test");
		props.setProperty("uddiaddress", "http://127.0.0.1:1/bus/services/Uddi");
		props.setProperty("jmsserver", "t3://127.0.0.1:7001");
		props.setProperty("esblog", "true");
		// appinstanceid set here is what biz_log's ywdx and EngineInfo's appInstanceId report, and
		// jmsserver is read back by the engine-info test.
		LesbConfigListener.loadLesbConfig(ServiceProviderTest.class, "test", props);
		register("Shop", "echo", SHOP, "echo", "1");
		register("Shop", "fail", SHOP, "fail", "1");
		register("Shop", "refuse", SHOP, "refuse", "1");
		// Maps to the working echo method but with availableflag 0, so calls answer "当前服务不可用"
		// rather than running it.
		register("Shop", "closed", SHOP, "echo", "0");
		// This class does not exist; gEngineService leaves the row out, so the seven rows inserted
		// here give six.
		register("Gone", "gone", "com.example.NoSuchService", "gone", "1");
		register("EngineInfo", "gEngineInfo", "com.solvovex.lesb.GetEngineInfo", "gEngineInfo", "1");
		register("EngineInfo", "gEngineService", "com.solvovex.lesb.GetEngineInfo", "gEngineService", "1");
		base = TestWebApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		TestWebApp.stop();
	}

	@Test
	public void xmlServletRunsTheRegisteredMethodAndLogsTheCall() throws Exception {
		// The request declares GBK and carries Chinese text, so the reply shows that the text
		// survived encoding: "你好" comes back as "收到你好".
		DataObject reply = callXml("Shop", "echo", "<?xml version=\"1.0\" encoding=\"GBK\"?><p><s word=\"你好\"/></p>");
		assertEquals(0, reply.getInt("_lesb__errcode_"));
		assertEquals("收到你好", reply.getString("said"));
		// Log rows are found by ywsj, which holds "service.operation".
		DataStore log = TestDb.query("select czlx, ywdx, output from dwlesb.biz_log where ywsj = ?", "Shop.echo");
		assertEquals(1, log.rowCount());
		assertEquals("provider-test", log.getString(0, "ywdx"));
		assertTrue(log.getString(0, "output"), log.getString(0, "output").contains("收到你好"));
	}

	/** Two callers on the one servlet instance, the second arriving while the first one's service runs. */
	@Test
	public void xmlServletLogsOverlappingCallsEachWithItsCallersAddress() throws Exception {
		// The response answers only getOutputStream, and its stream discards every byte; the test
		// reads the outcome from the log table, not from the reply.
		HttpServletResponse response = fake(HttpServletResponse.class, "getOutputStream", new ServletOutputStream() {
			public void write(int b) {
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		// For service First, the overridden executeService calls service again on this same
		// instance with Second's request and waits for it to return, so the second call runs and
		// is logged while the first is still in progress.
		new ServiceProxyInvokeServiceServlet() {
			protected String executeService(String service, String operation, String xml) throws LESBException {
				try {
					if ("First".equals(service))
						service(call("10.0.0.2", "Second"), response);
				} catch (Exception e) {
					throw new LESBException(e);
				}
				return "<p/>";
			}
		}.service(call("10.0.0.1", "First"), response);
		assertEquals("10.0.0.1", TestDb.query("select jbr from dwlesb.biz_log where ywsj = ?", "First.op").getString(0, "jbr"));
		assertEquals("10.0.0.2", TestDb.query("select jbr from dwlesb.biz_log where ywsj = ?", "Second.op").getString(0, "jbr"));
	}

	@Test
	public void xmlServletAnswersTheErrorReplyForUnknownAndDisabledServices() throws Exception {
		// An unregistered service name answers -1 with a text naming the service.
		assertError(callXml("Nobody", "echo", "<p/>"), -1, "没有配置服务名为[Nobody]");
		assertError(callXml("Shop", "closed", "<p/>"), -1, "当前服务不可用");
	}

	@Test
	public void aMethodThatThrowsAnswersItsErrorReply() throws Exception {
		// an application error keeps its (positive) code, a business error answers 100
		assertError(callXml("Shop", "fail", "<p/>"), 7, "调用服务程序出错库存不足");
		assertError(callXml("Shop", "refuse", "<p/>"), 100, "不予受理");
	}

	@Test
	public void engineInfoReportsTheSettingsAndTheLoadableServices() throws Exception {
		DataObject info = callXml("EngineInfo", "gEngineInfo", "<p/>");
		assertEquals(0, info.getInt("_lesb__errcode_"));
		assertEquals("provider-test", info.getString("appInstanceId"));
		assertEquals("t3://127.0.0.1:7001", info.getString("jmsserver"));
		DataStore services = callXml("EngineInfo", "gEngineService", "<p/>").getDataStore("vds");
		assertEquals(6, services.rowCount()); // all rows but the one whose class does not load
		for (int i = 0; i < services.rowCount(); i++) {
			assertTrue(!"Gone".equals(services.getString(i, "servicename")));
		}
	}

	@Test
	public void jsonServletEchoesTest01AndRunsAServiceByOperation() throws Exception {
		// ywlx TEST01 answers the input object back as output; "000000" is the success code in
		// ireturn.
		JSONObject echo = callJson("{\"ywlx\":\"TEST01\",\"jylsh\":\"T1\",\"input\":{\"word\":\"hi\"}}");
		assertEquals("000000", echo.getString("ireturn"));
		assertEquals("hi", echo.getJSONObject("output").getString("word"));
		// logged, with no service name: "T1" is too short to end in the 20-digit serial number
		assertEquals(1, TestDb.query("select count(*) n from dwlesb.biz_log where ywsj = ?", ".TEST01").getInt(0, "n"));
		// Here the jylsh is "EngineInfo" followed by 20 digits, so the service name taken from it
		// is EngineInfo and ywlx gives the operation. The JSON output key is appinstanceid in
		// lower case, unlike the XML reply's appInstanceId.
		JSONObject info = callJson("{\"ywlx\":\"gEngineInfo\",\"jylsh\":\"EngineInfo20240101120000123456\",\"input\":{}}");
		assertEquals("000000", info.getString("ireturn"));
		assertEquals("provider-test", info.getJSONObject("output").getString("appinstanceid"));
	}

	@Test
	public void jsonServletReturnCodesForServiceErrorsAndBadBodies() throws Exception {
		// A business refusal, a disabled operation and an unregistered operation all answer
		// 000001; a body that is not JSON answers EEEEE1.
		assertEquals("000001", callJson("{\"ywlx\":\"refuse\",\"jylsh\":\"Shop20240101120000123456\",\"input\":{}}").getString("ireturn"));
		assertEquals("000001", callJson("{\"ywlx\":\"closed\",\"jylsh\":\"Shop20240101120000123456\",\"input\":{}}").getString("ireturn"));
		assertEquals("000001", callJson("{\"ywlx\":\"nothing\",\"jylsh\":\"Shop20240101120000123456\",\"input\":{}}").getString("ireturn"));
		assertEquals("EEEEE1", callJson("serviceName=Shop").getString("ireturn"));
	}

	@Test
	public void soapCallThroughWebServiceClientAnswersTheService() throws Exception {
		// The SOAP endpoint is /services/ServiceProxy with this namespace, and the three arguments
		// are service, operation and XML, with a 60000 ms wait.
		String reply = new WebServiceClient().invokeWebService(base + "/services/ServiceProxy", "http://serviceproxy.solvovex.com",
				"invokeService", new Object[] {"EngineInfo", "gEngineInfo", "<p/>"}, 60000L);
		DataObject info = XMLUtil.xmlStringToDataObject(reply);
		assertEquals(0, info.getInt("_lesb__errcode_"));
		assertEquals("provider-test", info.getString("appInstanceId"));
	}

	/**
	 * flag "1" makes a row callable and "0" makes it answer as unavailable.
	 */
	private static void register(String service, String operation, String cls, String method, String flag) throws Exception {
		TestDb.update("insert into dwlesb.serviceregistry (servicename, operationname, serviceclass, servicemethod, availableflag) values (?, ?, ?, ?, ?)",
				service, operation, cls, method, flag);
	}

	private static DataObject callXml(String service, String operation, String xml) throws Exception {
		// Posts to the XML servlet's invokeService path, waits up to 60000 ms, and parses the XML
		// reply into a DataObject.
		String reply = new ServletClient().invokeService(base + "/dwlesbservlet/ServiceProxy/invokeService", service, operation, xml, 60000L);
		return XMLUtil.xmlStringToDataObject(reply);
	}

	/**
	 * Checks the exact code, but only that the text contains the given part; the assertion message
	 * shows the full text when that check fails.
	 */
	private static void assertError(DataObject reply, int code, String text) throws Exception {
		assertEquals(code, reply.getInt("_lesb__errcode_"));
		assertTrue(reply.getString("_lesb__errcode_text"), reply.getString("_lesb__errcode_text").contains(text));
	}

	private static HttpServletRequest call(String address, String service) {
		// getMethod and getRemoteAddr are answered by their method names, and the three request
		// parameters by the names that getParameter is called with.
		return fake(HttpServletRequest.class, "getMethod", "POST", "getRemoteAddr", address, "serviceName", service, "operationName", "op", "xmlPara", "<p/>");
	}

	/** A request or response answering only the named getters, and getParameter by the parameter's name. */
	private static <T> T fake(Class<T> type, Object... answers) {
		// answers must come in name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException here.
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < answers.length; i += 2)
			map.put(answers[i], answers[i + 1]);
		// A method called without arguments is looked up by its name, and any other method by its
		// first argument. Any unlisted name answers null, which throws NullPointerException for a
		// method that returns a primitive.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> map.get(args == null ? method.getName() : args[0])));
	}

	private static JSONObject callJson(String body) throws Exception {
		// The JSON servlet is mapped at /dwlesbjsonservlet.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/dwlesbjsonservlet").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Reading the input stream sends the request; an HTTP error status would throw here
		// instead of returning the reply.
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(reply);
		}
		return new JSONObject(reply.toString("UTF-8"));
	}
}
