package com.solvovex.lesb.config;

import static org.junit.Assert.assertEquals;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.TestWebApp;

import java.io.File;
import java.io.FileWriter;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class LesbConfigListner3Test {
	/**
	 * The framework's part: it calls addContent with the web app's context; the file in dwconf/ wins over WEB-INF.
	 * Whichever file it reads (dwconf/, the working folder, WEB-INF), it does not hold it open.
	 */
	@Test
	public void pluginLoadsTheSettingsFoundInDwconfAndLeavesNoFileOpen() throws Exception {
		File dir = new File("dwconf");
		File[] files = { new File(dir, "dwlesbConfig.properties"), new File("dwlesbConfig.properties") };
		dir.mkdir();
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/lesb");
		webapp.setResourceBase("src/main/webapp");
		try {
			for (File file : files) {
				try (FileWriter w = new FileWriter(file)) {
					w.write("appinstanceid=plugin-app\nuddiaddress=http://127.0.0.1:1/bus/services/Uddi\n");
				}
				addContentLeavesNoSettingsFileOpen(webapp);
				file.delete();
			}
		} finally {
			files[0].delete();
			files[1].delete();
			dir.delete();
		}
		addContentLeavesNoSettingsFileOpen(webapp);
		assertEquals("plugin-app", AppInstanceConfig.getInstance().getAppInstanceId());
		assertEquals("http://127.0.0.1:1/bus/services/Uddi", AppInstanceConfig.getInstance().getUddiaddress());
	}

	private static void addContentLeavesNoSettingsFileOpen(WebAppContext webapp) throws Exception {
		new LesbConfigListner3().addContent(new ServletContextEvent(webapp.getServletContext()), "dwlesb");
		TestWebApp.assertNotOpen("dwlesbConfig.properties");
	}
}
