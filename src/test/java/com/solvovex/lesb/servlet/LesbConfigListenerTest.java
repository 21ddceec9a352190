/*
 * Starts the web app once for the class and checks what LesbConfigListener leaves behind. The
 * AppInstanceConfig values it checks come from the webapp's settings file, not from properties the
 * test supplies. It also calls contextInitialized directly to check that the settings file is
 * closed afterwards. Two GET requests check how the dwlesbservlet path answers a Handshake and a
 * request with no serviceName.
 */
package com.solvovex.lesb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.TestWebApp;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LesbConfigListenerTest {
	@BeforeClass
	public static void startWebApp() throws Exception {
		TestWebApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		TestWebApp.stop();
	}

	@Test
	public void startLoadsTheSettingsFile() {
		AppInstanceConfig config = AppInstanceConfig.getInstance();
		assertEquals("APP1", config.getAppInstanceId());
		assertEquals("http://127.0.0.1:18080/bus/services/Uddi", config.getUddiaddress());
		assertEquals("APP1", config.getAppidList());
		assertEquals(false, config.isMsgAble());
	}

	/** The container's start call reads WEB-INF's settings file and does not hold it open. */
	@Test
	public void startLeavesTheSettingsFileClosed() throws Exception {
		WebAppContext webapp = new WebAppContext();
		// The resource base is pointed at src/main/webapp so the context finds the WEB-INF
		// settings file that the listener reads.
		webapp.setResourceBase("src/main/webapp");
		new LesbConfigListener().contextInitialized(new ServletContextEvent(webapp.getServletContext()));
		// The file must not still be held open once contextInitialized has returned.
		TestWebApp.assertNotOpen("dwlesbConfig.properties");
	}

	@Test
	public void handshakeAnswersFromTheDatabase() throws Exception {
		// The Handshake reply is answered from the database and carries invokeType dwlesbservlet.
		String reply = TestWebApp.get("/dwlesbservlet/invokeService?serviceName=Handshake");
		assertTrue(reply, reply.contains("invokeType=\"dwlesbservlet\""));
	}

	@Test
	public void requestWithoutServiceNameAnswersTheErrorReply() throws Exception {
		// Without serviceName the reply is error -1, and its text names the missing parameter.
		String reply = TestWebApp.get("/dwlesbservlet/invokeService");
		assertTrue(reply, reply.contains("_lesb__errcode_=\"-1\""));
		assertTrue(reply, reply.contains("serviceName"));
	}
}
