package com.solvovex.lesb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.TestWebApp;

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

	@Test
	public void handshakeAnswersFromTheDatabase() throws Exception {
		String reply = TestWebApp.get("/dwlesbservlet/invokeService?serviceName=Handshake");
		assertTrue(reply, reply.contains("invokeType=\"dwlesbservlet\""));
	}

	@Test
	public void requestWithoutServiceNameAnswersTheErrorReply() throws Exception {
		String reply = TestWebApp.get("/dwlesbservlet/invokeService");
		assertTrue(reply, reply.contains("_lesb__errcode_=\"-1\""));
		assertTrue(reply, reply.contains("serviceName"));
	}
}
