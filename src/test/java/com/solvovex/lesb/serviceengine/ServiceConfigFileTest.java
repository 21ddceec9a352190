/*
 * Exercises the file-based service table: it writes dwconf/ServiceConfig.xml under the working
 * directory, checks that a file without enable="true" leaves ServiceClassConfig disabled, then
 * rewrites it enabled, reloads and calls Shop through ServiceProxy. Each write replaces the whole
 * file, and the finally block deletes the file and then the directory, so the enabled table does
 * not outlive the test.
 */
package com.solvovex.lesb.serviceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.util.ServiceClassConfig;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ServiceConfigFileTest {
	/**
	 * A dwconf/ServiceConfig.xml without enable is read as disabled; an enabled one replaces the registry table:
	 * only the pairs it lists are provided.
	 */
	@Test
	public void enabledServiceConfigFileNamesTheClassesInsteadOfTheRegistry() throws Exception {
		File dir = new File("dwconf");
		File file = new File(dir, "ServiceConfig.xml");
		dir.mkdir();
		String service = "<service serviceName=\"Shop\" operationName=\"echo\" serviceClass=\"" + ShopSIO.class.getName() + "\"/>";
		try {
			write(file, "<services>" + service + "</services>");
			// This first content has no enable attribute, so the config must report itself
			// disabled.
			assertFalse(ServiceClassConfig.getInstance().getEnable());
			write(file, "<services enable=\"true\">" + service + "</services>");
			// The singleton is reloaded explicitly after the rewrite so that it reads the enabled
			// file.
			ServiceClassConfig.getInstance().loadData();
			ServiceProxy proxy = new ServiceProxy();
			DataObject reply = XMLUtil.xmlStringToDataObject(proxy.invokeService("Shop", "echo", "<p><s word=\"a\"/></p>"));
			assertEquals("收到a", reply.getString("said"));
			// ShopSIO has a fail method, but the enabled file lists only echo, so this call
			// answers error -1 naming the operation.
			reply = XMLUtil.xmlStringToDataObject(proxy.invokeService("Shop", "fail", "<p/>"));
			assertEquals(-1, reply.getInt("_lesb__errcode_"));
			assertTrue(reply.getString("_lesb__errcode_text"), reply.getString("_lesb__errcode_text").contains("操作名为[fail]"));
		} finally {
			file.delete();
			dir.delete();
		}
	}

	private static void write(File file, String xml) throws Exception {
		try (FileWriter w = new FileWriter(file)) {
			w.write(xml);
		}
	}
}
