package com.solvovex.lesb.serviceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ServiceConfigFileTest {
	/** An enabled dwconf/ServiceConfig.xml replaces the registry table: only the pairs it lists are provided. */
	@Test
	public void enabledServiceConfigFileNamesTheClassesInsteadOfTheRegistry() throws Exception {
		File dir = new File("dwconf");
		File file = new File(dir, "ServiceConfig.xml");
		dir.mkdir();
		try (FileWriter w = new FileWriter(file)) {
			w.write("<services enable=\"true\"><service serviceName=\"Shop\" operationName=\"echo\" serviceClass=\""
					+ ShopSIO.class.getName() + "\"/></services>");
		}
		try {
			ServiceProxy proxy = new ServiceProxy();
			DataObject reply = XMLUtil.xmlStringToDataObject(proxy.invokeService("Shop", "echo", "<p><s word=\"a\"/></p>"));
			assertEquals("收到a", reply.getString("said"));
			reply = XMLUtil.xmlStringToDataObject(proxy.invokeService("Shop", "fail", "<p/>"));
			assertEquals(-1, reply.getInt("_lesb__errcode_"));
			assertTrue(reply.getString("_lesb__errcode_text"), reply.getString("_lesb__errcode_text").contains("操作名为[fail]"));
		} finally {
			file.delete();
			dir.delete();
		}
	}
}
