/*
 * Reaches a remote bus by esbid over https, using key and trust stores generated with the JDK's
 * keytool in a temporary web app folder. start creates the bus's certificate and trusts it,
 * creates a client key, loads the settings that name both stores, and starts the web app and a bus
 * that serves https with the bus keystore. The single test swaps in a web-app class loader rooted
 * at the folder's WEB-INF/classes, which is where the settings' store names are resolved from, and
 * restores the old loader in finally.
 */
package com.solvovex.lesb.serviceclient;

import static org.junit.Assert.assertEquals;

import com.solvovex.lesb.TestDb;
import com.solvovex.lesb.TestWebApp;
import com.solvovex.lesb.servlet.LesbConfigListener;
import com.solvovex.framework.util.DataObject;

import busstub.BusServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A remote bus by esbid over https, with key and trust stores in the web app's keystore folder. */
public class RemoteEsbHttpsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File app;

	@BeforeClass
	public static void start() throws Exception {
		// The temporary root stands in for the web app's folder; keystore/ and WEB-INF/classes are
		// created under it.
		app = tmp.getRoot();
		File keys = new File(app, "keystore");
		new File(app, "WEB-INF/classes").mkdirs();
		keys.mkdirs();
		keytool(keys, "-genkeypair", "-alias", "bus", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", "bus.jks");
		keytool(keys, "-exportcert", "-alias", "bus", "-file", "bus.cer", "-keystore", "bus.jks");
		// Importing the exported certificate into trust.jks is what lets the client accept the
		// bus's self-signed certificate.
		keytool(keys, "-importcert", "-noprompt", "-alias", "bus", "-file", "bus.cer", "-keystore", "trust.jks");
		keytool(keys, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-keystore", "client.jks");
		Properties p = new Properties();
		p.setProperty("appinstanceid", "lesb-https-test");
		// The store names are given without folders.
		p.setProperty("keystore_path", "client.jks");
		p.setProperty("keystore_password", "secret");
		p.setProperty("trustkeystore_path", "trust.jks");
		p.setProperty("trustkeystore_password", "secret");
		LesbConfigListener.loadLesbConfig(RemoteEsbHttpsTest.class, "test", p);
		String web = TestWebApp.start();
		File reg = tmp.newFile("registry.properties");
		// Backslashes are turned into slashes because a properties file reads a backslash as an
		// escape, which would spoil a Windows path.
		Files.write(reg.toPath(), ("https.keystore=" + new File(keys, "bus.jks").getPath().replace('\\', '/') + "\nhttps.password=secret\n"
				+ "service.GetEngineInfo.url=" + web + "/services/ServiceProxy\n").getBytes(StandardCharsets.UTF_8));
		BusServer.start(reg.getPath(), 0);
		TestDb.update("insert into dwlesb.serviceregistry (servicename, operationname, serviceclass, servicemethod, availableflag) values (?, ?, ?, ?, ?)",
				"GetEngineInfo", "gEngineInfo", "com.solvovex.lesb.GetEngineInfo", "gEngineInfo", "1");
		// esbid "secure" maps to the bus with protocal https, and the test looks up exactly this
		// esbid.
		TestDb.update("insert into dwlesb.uddiaddress_esbid (esbid, uddiaddress, protocal) values (?, ?, ?)", "secure", BusServer.getUddiAddress(), "https");
	}

	private static void keytool(File dir, String... args) throws Exception {
		// Runs the keytool of the JDK running the tests, so no keytool needs to be on the PATH.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args));
		// Every command gets the JKS store type and the same password for store and key, matching
		// what the settings and the registry give.
		cmd.addAll(Arrays.asList("-storetype", "JKS", "-storepass", "secret", "-keypass", "secret"));
		// Running in dir makes the relative store and certificate names land in the keystore
		// folder, and a non-zero exit fails start with the subcommand's name.
		if (new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("keytool " + args[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		BusServer.stop();
		TestWebApp.stop();
	}

	@Test
	public void remoteBusByEsbidOverHttps() throws Exception {
		// as in a web container: the context class loader's root "/" is the web app's WEB-INF/classes
		WebAppClassLoader loader = new WebAppClassLoader(new WebAppContext());
		loader.addClassPath(new File(app, "WEB-INF/classes").getPath());
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			DataObject r = LocalServiceClient.invokeServiceOnRemoteESB("secure", "GetEngineInfo", "gEngineInfo", new DataObject());
			// The appInstanceId loaded in start comes back, so the call reached this web app
			// through the https bus.
			assertEquals("lesb-https-test", r.getString("appInstanceId"));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}
}
