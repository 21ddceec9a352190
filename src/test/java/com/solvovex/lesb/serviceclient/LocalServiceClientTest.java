package com.solvovex.lesb.serviceclient;

import static com.solvovex.lesb.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.ServiceWSDLHandler;
import com.solvovex.lesb.TestWebApp;
import com.solvovex.lesb.servlet.LesbConfigListener;
import com.solvovex.lesb.util.WebServiceClient;

import busstub.BusServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.axis2.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Calls GetEngineInfo of the web app through the bus stand-in, as an application does. */
public class LocalServiceClientTest {
	/**
	 * Holds the registry file and removes it after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String web;
	private static Server ws;

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("appinstanceid", "lesb-client-test");
		LesbConfigListener.loadLesbConfig(LocalServiceClientTest.class, "test", p);
		// web is the web app's base URL, and the registry and the direct-URL call build on it.
		web = TestWebApp.start();
		// a provider offering only the web service: no XML servlet answers the client's probe at its /dwlesbservlet/ twin
		ws = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler axis = new ServletContextHandler(ws, "/ws");
		axis.setResourceBase("src/main/webapp");
		axis.addServlet(AxisServlet.class, "/services/*");
		ws.start();
		File reg = tmp.newFile("registry.properties");
		Files.write(reg.toPath(), ("service.GetEngineInfo.url=" + web + "/services/ServiceProxy\n"
				+ "service.GetEngineInfo.ns=http://serviceproxy.solvovex.com\n"
				+ "service.EngineInfoJson.url=" + web + "/dwlesbjsonservlet\n"
				+ "service.EngineInfoJson.protocal=http-json\n"
				+ "service.EngineInfoWs.url=http://127.0.0.1:" + ((ServerConnector) ws.getConnectors()[0]).getLocalPort() + "/ws/services/ServiceProxy\n"
				+ "service.EngineInfoWs.ns=http://serviceproxy.solvovex.com\n"
				+ "service.Unreachable.url=http://127.0.0.1:1/lesb/services/ServiceProxy\n").getBytes(StandardCharsets.UTF_8));
		BusServer.start(reg.getPath(), 0);
		// the provider's registry row, and the bus address in the table (no uddiaddress in the settings)
		update("insert into dwlesb.serviceregistry (servicename, operationname, serviceclass, servicemethod, availableflag) values (?, ?, ?, ?, ?)",
				"GetEngineInfo", "gEngineInfo", "com.solvovex.lesb.GetEngineInfo", "gEngineInfo", "1");
		// EngineInfoWs is registered without a servicemethod, unlike GetEngineInfo.
		update("insert into dwlesb.serviceregistry (servicename, operationname, serviceclass, availableflag) values (?, ?, ?, ?)",
				"EngineInfoWs", "gEngineInfo", "com.solvovex.lesb.GetEngineInfo", "1");
		update("insert into dwlesb.uddiaddress (uddiaddress) values (?)", BusServer.getUddiAddress());
		// esbid "remote" maps to this bus over http, which remoteBusByEsbidAndByAddress uses.
		update("insert into dwlesb.uddiaddress_esbid (esbid, uddiaddress, protocal) values (?, ?, ?)", "remote", BusServer.getUddiAddress(), "http");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The servers are stopped in the reverse of their start order.
		BusServer.stop();
		ws.stop();
		TestWebApp.stop();
	}

	private static void assertEngineInfo(DataObject r) throws Exception {
		assertEquals("lesb-client-test", r.getString("appInstanceId"));
		assertEquals(BusServer.getUddiAddress(), r.getString("uddiaddress"));
	}

	private static void assertRefused(String service, String operation, String text) throws Exception {
		try {
			LocalServiceClient.invokeService(service, operation, new DataObject());
			fail("no BusinessException");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	@Test
	public void servletTransportByRegistryLookupAndByAppUrl() throws Exception {
		assertEngineInfo(LocalServiceClient.invokeService("GetEngineInfo", "gEngineInfo", new DataObject()));
		// The same call, made with the app's URL given directly instead of looked up in the
		// registry, and a 30000 ms timeout.
		assertEngineInfo(LocalServiceClient.invokeServiceByAppUrl(web + "/services/ServiceProxy", "GetEngineInfo", "gEngineInfo", new DataObject(), 30000));
	}

	@Test
	public void webServiceTransport() throws Exception {
		assertEngineInfo(LocalServiceClient.invokeService("EngineInfoWs", "gEngineInfo", new DataObject()));
	}

	/** With debug logging on, a web-service call without arguments is still made. */
	@Test
	public void webServiceCallWithoutArgumentsInDebugMode() throws Exception {
		AppInstanceConfig.getInstance().setEsbdebug(true);
		try {
			String reply = new WebServiceClient().invokeWebService(web + "/services/ServiceProxy", "http://serviceproxy.solvovex.com", "invokeService", new Object[0], 30000);
			// A call with no arguments still gets a reply, which carries the engine's error-code
			// field instead of a thrown exception.
			assertTrue(reply, reply.contains("_lesb__errcode_"));
		} finally {
			AppInstanceConfig.getInstance().setEsbdebug(false);
		}
	}

	@Test
	public void httpJsonTransport() throws Exception {
		DataObject r = LocalServiceClient.invokeService("EngineInfoJson", "gEngineInfo", new DataObject());
		// The JSON transport adds IRETURN "000000" next to the engine info.
		assertEquals("000000", r.getString("IRETURN"));
		assertEngineInfo(r);
	}

	@Test
	public void relayedByTheBusWhenTheNetIsNotReachable() throws Exception {
		AppInstanceConfig.getInstance().setNetAble(false);
		try {
			// With the net marked unreachable, the call goes through the bus and still succeeds,
			// while an unknown service is refused with the bus's not-found text.
			assertEngineInfo(LocalServiceClient.invokeService("GetEngineInfo", "gEngineInfo", new DataObject()));
			assertRefused("NoSuchService", "gEngineInfo", "未在总线上找到服务名为[NoSuchService]");
		} finally {
			AppInstanceConfig.getInstance().setNetAble(true);
		}
	}

	@Test
	public void remoteBusByEsbidAndByAddress() throws Exception {
		assertEngineInfo(LocalServiceClient.invokeServiceOnRemoteESB("remote", "GetEngineInfo", "gEngineInfo", new DataObject()));
		// The same call made by bus address with a 30000 ms timeout instead of by esbid.
		assertEngineInfo(LocalServiceClient.invokeServiceByUddiAddress(BusServer.getUddiAddress(), "GetEngineInfo", "gEngineInfo", new DataObject(), 30000));
		try {
			LocalServiceClient.invokeServiceOnRemoteESB("nosuch", "GetEngineInfo", "gEngineInfo", new DataObject());
			fail("an unknown esbid was taken");
		} catch (AppException e) {
			// An esbid with no row in uddiaddress_esbid is reported as an AppException, not a
			// BusinessException.
			assertTrue(e.getMessage(), e.getMessage().endsWith("没有esbid为[nosuch]的数据。"));
		}
	}

	@Test
	public void errorsBecomeBusinessExceptions() throws Exception {
		// An unknown service, an unknown operation on a known service, and a service nobody
		// listens on each end in a BusinessException that names the cause.
		assertRefused("NoSuchService", "gEngineInfo", "上找到服务名为[NoSuchService]的服务地址");
		assertRefused("GetEngineInfo", "noSuchOperation", "操作名为[noSuchOperation]");
		assertRefused("Unreachable", "gEngineInfo", "127.0.0.1:1");
	}

	/** The registry lookup's XML (the service's url, ns, protocal) keeps a character written as a surrogate pair. */
	@Test
	public void registryReplyTextKeepsCharactersBeyondTheBasicPlane() {
		// The supplementary character is two chars in Java and must survive as a pair, while the
		// bare ampersand is escaped to &amp;.
		assertEquals("http://127.0.0.1/吉𠮷?a=1&amp;b=2", ServiceWSDLHandler.stripNonValidXMLCharacters("http://127.0.0.1/吉𠮷?a=1&b=2"));
	}

	@Test
	public void publicServicePlatformProxyIsRefused() throws Exception {
		AppInstanceConfig.getInstance().setDwpspproxyenable(true);
		try {
			// With the public service platform proxy enabled, the call is refused with HTTP 403.
			assertRefused("GetEngineInfo", "gEngineInfo", "HTTP 403");
		} finally {
			AppInstanceConfig.getInstance().setDwpspproxyenable(false);
		}
	}
}
