package com.solvovex.lesb.config;

import static org.junit.Assert.assertEquals;

import com.solvovex.lesb.AppInstanceConfig;

import java.io.File;
import java.io.FileWriter;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class LesbConfigListner3Test {
	/** The framework's part: it calls addContent with the web app's context; the file in dwconf/ wins over WEB-INF. */
	@Test
	public void pluginLoadsTheSettingsFoundInDwconf() throws Exception {
		File dir = new File("dwconf");
		File file = new File(dir, "dwlesbConfig.properties");
		dir.mkdir();
		try (FileWriter w = new FileWriter(file)) {
			w.write("appinstanceid=plugin-app\nuddiaddress=http://127.0.0.1:1/bus/services/Uddi\n");
		}
		try {
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/lesb");
			new LesbConfigListner3().addContent(new ServletContextEvent(webapp.getServletContext()), "dwlesb");
		} finally {
			file.delete();
			dir.delete();
		}
		assertEquals("plugin-app", AppInstanceConfig.getInstance().getAppInstanceId());
		assertEquals("http://127.0.0.1:1/bus/services/Uddi", AppInstanceConfig.getInstance().getUddiaddress());
	}
}
