/*
 * Stand-in for the bus server (registry and relay), a product of its own: a small working
 * replacement written from this project's client code (UddiClient, ClientAdapter, UrlPool,
 * ServletClient, MSGClient, WeblogicJmsUrlUtil, AppJndiUtil, AppMsgSendPolicyUtil, NewsSubscriber,
 * DwPspProxy). It listens on 127.0.0.1 and answers in the servlet form the clients use: a POST of
 * form fields (GBK) serviceName, operationName, xmlPara, replied with XML in XMLUtil's format.
 *
 * Start: java busstub.BusServer REGISTRY_FILE [PORT]   (tests: BusServer.start(file, 0) ... stop())
 * The clients' bus address (uddiaddress) is getUddiAddress(): http://127.0.0.1:PORT/bus/services/Uddi.
 * The operation is the last path segment, e.g. /bus/dwlesbservlet/Uddi/getServiceUrl:
 *   any path, serviceName=TestDwlesbServlet -> <p><s invokeType="dwlesbservlet"/></p> (UrlPool's probe)
 *   getServiceUrl        serviceName                      -> <wsdl><url/><ns/><protocal/></wsdl>, <wsdl/> if unknown
 *   getTargetAppsByType  xmlPara{msgtype,sourapp}         -> appds[appid]
 *   serviceProxy         serviceName,operationName,xmlPara -> the registered service's reply (relayed),
 *                        or an error reply (_lesb__errcode_ -804) for an unregistered service
 *   invokeService        the bus's own services, at the url getServiceUrl gives for them:
 *     LesbService.gJmsUrl                        -> deal_result, jms_url
 *     LesbService.gAppRTMsgConfig{appid,jgtz}    -> deal_result, queue_jndi, islisten
 *     LesbService.gAppDefaultRTMsgConfig{appid}  -> deal_result, jgtz, queue_jndi, islisten
 *     LesbService.gMsgSendPolicy{appid,jgtz}     -> targetapplist[appid,jgtz]
 *     PublishCenterService.gSubscriber{publisherid,publisherjgtz,newsname} -> subscribers[subscriberid,subscriberjgtz]
 *   any request carrying a licenseKey field (the public-service-platform proxy call) -> HTTP 403, refused.
 * Replies carry _lesb__errcode_ 0, or non-zero with _lesb__errcode_text; deal_result is 1, or 0 with
 * deal_message when the registry has no entry.
 *
 * Registry file: java.util.Properties read as UTF-8; names may not contain '.' except a news name.
 *   port=18080                                    port when none is given (0: a free one)
 *   https.keystore=/path/bus.jks                  optional: serve HTTPS with this JKS key store
 *   https.password=secret                         and its password
 *   jms.url=tcp://127.0.0.1:61616                 gJmsUrl
 *   service.NAME.url=http://127.0.0.1:8080/lesb/services/ServiceProxy
 *   service.NAME.ns=http://serviceproxy.solvovex.com
 *   service.NAME.protocal=servlet                 http-json is relayed as JSON, anything else through
 *                                                 ClientAdapter (servlet, or web service when the probe fails)
 *   app.APPID=JGTZ                                the app's default jgtz (gAppDefaultRTMsgConfig)
 *   app.APPID.JGTZ=QUEUE_JNDI,ISLISTEN            gAppRTMsgConfig
 *   msgtype.MSGTYPE=APPID1,APPID2                 getTargetAppsByType
 *   policy.APPID.JGTZ=APPID1:JGTZ1,APPID2:JGTZ2   gMsgSendPolicy: targets the source app may send to
 *   subscribers.PUBLISHERID.PUBLISHERJGTZ.NEWSNAME=SUBID1:SUBJGTZ1,SUBID2:SUBJGTZ2   gSubscriber
 */
package busstub;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.ServiceWSDLHandler;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceclient.ClientAdapter;
import com.solvovex.lesb.serviceengine.ServiceExceptionHandler;
import com.solvovex.lesb.util.HttpJSONClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class BusServer implements HttpHandler {
	private static Logger logger = Logger.getLogger(BusServer.class);
	private static final List<String> OWN_SERVICES = Arrays.asList("LesbService", "PublishCenterService");
	private static final long RELAY_WAIT = 60000L;
	private static HttpServer server;
	private static ExecutorService executor;
	private static Properties reg;

	public static void main(String[] args) throws Exception {
		start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : -1);
		System.out.println("总线替身已启动，uddiaddress=" + getUddiAddress());
	}

	/**
	 * Starts on 127.0.0.1 with the given registry file. A port below 0 takes "port" from the file,
	 * 0 takes a free port. Returns the port bound.
	 */
	public static synchronized int start(String registryFile, int port) throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(registryFile), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		if (port < 0)
			port = Integer.parseInt(p.getProperty("port", "0"));
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		String keystore = p.getProperty("https.keystore");
		HttpServer s;
		if (keystore == null) {
			s = HttpServer.create(addr, 0);
		} else {
			char[] pw = p.getProperty("https.password", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer hs = HttpsServer.create(addr, 0);
			hs.setHttpsConfigurator(new HttpsConfigurator(ctx));
			s = hs;
		}
		s.createContext("/", new BusServer());
		executor = Executors.newCachedThreadPool();
		s.setExecutor(executor);
		s.start();
		reg = p;
		server = s;
		logger.info("总线替身启动，地址：" + getUddiAddress() + "，注册文件：" + registryFile);
		return s.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public static String getUddiAddress() {
		return base() + "/bus/services/Uddi";
	}

	private static String base() {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = readForm(ex);
		String svc = form.get("serviceName");
		try {
			if (form.containsKey("licenseKey")) {
				status = 403;
				reply = "本总线替身不是公共服务平台代理，不受理带授权码的调用";
			} else if ("TestDwlesbServlet".equals(svc)) {
				reply = "<?xml version=\"1.0\" encoding=\"GBK\"?><p><s invokeType=\"dwlesbservlet\" /></p>";
			} else if ("getServiceUrl".equals(op)) {
				reply = getServiceUrl(svc);
			} else if ("getTargetAppsByType".equals(op)) {
				DataObject in = XMLUtil.xmlStringToDataObject(form.get("xmlPara"));
				DataObject out = ok();
				out.put("appds", rows(reg.getProperty("msgtype." + in.getString("msgtype", "")), "appid", null));
				reply = XMLUtil.DataObjectToXmlString(out);
			} else if ("serviceProxy".equals(op) || "invokeService".equals(op)) {
				reply = serviceProxy(svc, form.get("operationName"), form.get("xmlPara"));
			} else {
				status = 404;
				reply = "总线替身没有操作：" + path;
			}
		} catch (Exception e) {
			logger.error("总线替身处理【" + path + "】服务【" + svc + "】出错", e);
			reply = ServiceExceptionHandler.handleException(e instanceof LESBException ? (LESBException) e : new LESBException(e.toString(), e));
		}
		byte[] body = reply.getBytes("GBK");
		ex.getResponseHeaders().set("Content-Type", (status == 200 ? "text/xml" : "text/plain") + ";charset=GBK");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(URLDecoder.decode(pair.substring(0, i), "GBK"), URLDecoder.decode(pair.substring(i + 1), "GBK"));
		}
		return form;
	}

	private String getServiceUrl(String svc) {
		String url = reg.getProperty("service." + svc + ".url");
		String ns = reg.getProperty("service." + svc + ".ns");
		String protocal = reg.getProperty("service." + svc + ".protocal");
		if (url == null && OWN_SERVICES.contains(svc)) {
			url = base() + "/bus/services/" + svc;
			ns = "http://serviceproxy.solvovex.com";
			protocal = "servlet";
		}
		StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"GBK\"?><wsdl>");
		if (url != null) {
			ServiceWSDLHandler.addAttribute(b, "url", url);
			ServiceWSDLHandler.addAttribute(b, "ns", ns);
			ServiceWSDLHandler.addAttribute(b, "protocal", protocal);
		}
		return b.append("</wsdl>").toString();
	}

	private String serviceProxy(String svc, String op, String xmlPara) throws Exception {
		if (OWN_SERVICES.contains(svc))
			return ownService(svc, op, XMLUtil.xmlStringToDataObject(xmlPara));
		String url = reg.getProperty("service." + svc + ".url");
		if (url == null)
			throw new LESBException(ExceptionCode.UNREGISTERED_SERVICE, "未在总线上找到服务名为[" + svc + "]的服务地址");
		if ("http-json".equals(reg.getProperty("service." + svc + ".protocal")))
			return new HttpJSONClient().invokeRestService(url, svc, op, xmlPara, RELAY_WAIT);
		return new ClientAdapter().invokeServiceWithWaitTime(url, reg.getProperty("service." + svc + ".ns"),
				"invokeService", svc, op, xmlPara, RELAY_WAIT);
	}

	private String ownService(String svc, String op, DataObject in) throws Exception {
		DataObject out = ok();
		String key = (svc + "." + op).toLowerCase();
		if ("lesbservice.gjmsurl".equals(key)) {
			found(out, "jms_url", reg.getProperty("jms.url"), "总线没有配置JMS地址");
		} else if ("lesbservice.gapprtmsgconfig".equals(key)) {
			appConfig(out, in.getString("appid", ""), in.getString("jgtz", ""));
		} else if ("lesbservice.gappdefaultrtmsgconfig".equals(key)) {
			String appid = in.getString("appid", "");
			if (found(out, "jgtz", reg.getProperty("app." + appid), "总线没有应用【" + appid + "】的默认机构特征"))
				appConfig(out, appid, out.getString("jgtz"));
		} else if ("lesbservice.gmsgsendpolicy".equals(key)) {
			out.put("targetapplist", rows(reg.getProperty("policy." + in.getString("appid", "") + "." + in.getString("jgtz", "")), "appid", "jgtz"));
		} else if ("publishcenterservice.gsubscriber".equals(key)) {
			out.put("subscribers", rows(reg.getProperty("subscribers." + in.getString("publisherid", "") + "."
					+ in.getString("publisherjgtz", "") + "." + in.getString("newsname", "")), "subscriberid", "subscriberjgtz"));
		} else {
			throw new LESBException("总线服务【" + svc + "】没有操作【" + op + "】");
		}
		return XMLUtil.DataObjectToXmlString(out);
	}

	private void appConfig(DataObject out, String appid, String jgtz) {
		String v = reg.getProperty("app." + appid + "." + jgtz);
		if (found(out, "queue_jndi", v == null ? null : v.split(",")[0].trim(), "总线没有应用【" + appid + "】机构特征【" + jgtz + "】的即时消息配置"))
			out.put("islisten", v.contains(",") ? v.split(",")[1].trim() : "0");
	}

	/** Puts the value, or deal_result 0 with the message when it is missing. */
	private boolean found(DataObject out, String name, String value, String message) {
		if (value == null || "".equals(value)) {
			out.put("deal_result", "0");
			out.put("deal_message", message);
			return false;
		}
		out.put(name, value);
		return true;
	}

	/** "a:b,c:d" -> rows {col1:a, col2:b}, {col1:c, col2:d}; col2 null keeps only the first part. */
	private static DataStore rows(String list, String col1, String col2) {
		DataStore ds = new DataStore();
		for (String item : list == null ? new String[0] : list.split(",")) {
			if ("".equals(item.trim()))
				continue;
			String[] parts = item.split(":");
			DataObject row = new DataObject();
			row.put(col1, parts[0].trim());
			if (col2 != null)
				row.put(col2, parts.length > 1 ? parts[1].trim() : "");
			ds.addRow(row);
		}
		return ds;
	}

	private static DataObject ok() {
		DataObject out = new DataObject();
		out.put("_lesb__errcode_", 0);
		out.put("deal_result", "1");
		return out;
	}
}
