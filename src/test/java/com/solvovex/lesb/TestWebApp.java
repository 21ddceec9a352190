package com.solvovex.lesb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Assert;

/** Test helper: the web app of src/main/webapp in an embedded Jetty on a free loopback port, context /lesb. */
public final class TestWebApp {
	private static Server server;
	private static String baseUrl;

	private TestWebApp() {
	}

	/** Starts the web app (its LesbConfigListener included) and answers its base URL, e.g. http://127.0.0.1:PORT/lesb. */
	public static String start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/lesb");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/lesb";
		return baseUrl;
	}

	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** GET of a path under the web app, the body read as GBK. */
	public static String get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("GBK");
	}

	/** Fails when this JVM holds a file open (Linux's /proc/self/fd) whose path contains the name, e.g. a settings file read at start. */
	public static void assertNotOpen(String name) throws IOException {
		StringBuilder files = new StringBuilder();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					files.append(Files.readSymbolicLink(fd)).append('\n');
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		Assert.assertFalse(files.toString(), files.toString().contains(name));
	}
}
