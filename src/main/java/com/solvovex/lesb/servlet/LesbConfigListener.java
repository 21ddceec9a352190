/*
 * Bootstraps the message bus inside a servlet container: on startup it reads a properties file
 * from the web application, copies its items, with defaults, into the shared AppInstanceConfig
 * singleton, resolves the registry address and, when msgAble is true, sets up JMS, the application
 * id list and queue listeners before starting the message and news worker and scheduler threads.
 * On shutdown it raises the volatile isDestroyed flag, closes each registered MsgListener and
 * stops all six engine groups. The static hasLoad flag lets the loading run once, for whichever
 * caller reaches it first. Each start helper has a matching stop helper.
 */
package com.solvovex.lesb.servlet;

import com.solvovex.dwpublish.publiser.NewsPublishThread;
import com.solvovex.dwpublish.publiser.PTempNewsToBufferThread;
import com.solvovex.dwpublish.publiser.PublishScheduledThread;
import com.solvovex.dwpublish.publiser.TempNewsScheduledThread;
import com.solvovex.dwpublish.subscriber.NewsHandleIntervalThread;
import com.solvovex.dwpublish.subscriber.NewsHandleThread;
import com.solvovex.framework.exception.AppException;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.jmsg.common.AppJndiUtil;
import com.solvovex.lesb.jmsg.common.InitJmsUrlException;
import com.solvovex.lesb.jmsg.common.MsgListener;
import com.solvovex.lesb.jmsg.common.WeblogicJmsUrlUtil;
import com.solvovex.lesb.jmsg.source.MsgSendThread;
import com.solvovex.lesb.jmsg.source.STempToBufferThread;
import com.solvovex.lesb.jmsg.source.SendingScheduledThread;
import com.solvovex.lesb.jmsg.source.TempMsgScheduledThread;
import com.solvovex.lesb.jmsg.target.HandleConfigUtil;
import com.solvovex.lesb.jmsg.target.MsgHandleIntervalThread;
import com.solvovex.lesb.jmsg.target.MsgHandleThread;
import com.solvovex.lesb.serviceengine.UddiClient;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class LesbConfigListener implements ServletContextListener {
	/**
	 * Path inside the web application, resolved through the ServletContext rather than the file
	 * system.
	 */
	static String CONFIG_LOCATION_PARAM = "/WEB-INF/dwlesbConfig.properties";

	private static Logger logger = Logger.getLogger(LesbConfigListener.class);
	/**
	 * Set at the start of loadLesbConfig, before any work, so every later call returns early even
	 * if the first one threw partway.
	 */
	private static boolean hasLoad = false;

	/**
	 * Volatile because reconnect threads started in listenSelfQueueJndi poll it from their own
	 * threads to know when to give up.
	 */
	public static volatile boolean isDestroyed = false;
	
	public static boolean isRunMsgTempToBuffer = false;
	public static boolean isRunMsgSend = false;
	public static boolean isRunMsgHandle = false;
	public static boolean isRunNewsTempToBuffer = false;
	public static boolean isRunNewsPublish = false;
	public static boolean isRunNewsHandle = false;
	/**
	 * Holds every listener that connected, so contextDestroyed can close them; copy-on-write lets
	 * reconnect threads add entries while shutdown iterates.
	 */
	private static List<MsgListener> msgListeners = new CopyOnWriteArrayList<MsgListener>();
	public void contextDestroyed(ServletContextEvent sce) {
		
		// Raised first so reconnect loops checking the flag stop retrying while the engines are
		// being torn down.
		isDestroyed = true;
		//停止消息队列监听
		for (MsgListener msgListener : msgListeners) {
			// Listeners are closed before the engine threads stop; all six stop helpers run even
			// when msgAble was false at startup.
			msgListener.quietClose();
		}
		//消息引擎
		LesbConfigListener.stopJMsgTempToBufferThread();
		LesbConfigListener.stopJMsgSendThread();
		LesbConfigListener.stopJMsgHandleThread();
		
		//新闻引擎
		LesbConfigListener.stopJNewsTempToBufferThread();
		LesbConfigListener.stopJNewsSendThread();
		LesbConfigListener.stopJNewsHandleThread();

		logger.info("停止总线消息引擎，引擎参数【"+isDestroyed+"】）");
	}

	public void contextInitialized(ServletContextEvent sce) {
		// If the resource is missing the stream is null and Properties.load throws
		// NullPointerException, which the catch below only logs, so nothing is configured.
		try (InputStream istream = sce.getServletContext().getResourceAsStream(CONFIG_LOCATION_PARAM)) {
			URL url = sce.getServletContext().getResource(CONFIG_LOCATION_PARAM);

			Properties pro = new Properties();
			pro.load(istream);

			// Loading is skipped when some other caller has already set an instance id in the
			// shared config.
			if (AppInstanceConfig.getInstance().getAppInstanceId() == null) {
				String filePath = url.toString();
				loadLesbConfig(LesbConfigListener.class, filePath, pro);
			}

		} catch (Exception e) {
			logger.error("通过LesbConfigListener加载总线配置文件dwlesbConfig.properties失败：" + e.getMessage(), e);
		}
	}

	public static void loadLesbConfig(Class<?> cls, String filePath, Properties pro) {
		if (hasLoad) {
			logger.info("总线配置文件已经加载，无需再次加载（本次加载类【" + cls.getName() + "】，配置文件路径【" + filePath + "】）");
			return;
		}

		hasLoad = true;
		logger.info("加载总线配置文件开始，加载类【" + cls.getName() + "】，配置文件路径【" + filePath + "】");

		String appInstanceId = pro.getProperty("appinstanceid");
		String netAble = pro.getProperty("netAble");// 网络是否可达，默认为true
		String netReuseHttpClient = pro.getProperty("netReuseHttpClient");// 网络是否重用Http连接，默认为false
		String uddiaddress = pro.getProperty("uddiaddress");
		String jmsserver = pro.getProperty("jmsserver");
		String msgAble = pro.getProperty("msgAble");
		String appidList = pro.getProperty("appidList");
		String isSaveMsgNewsHis = pro.getProperty("isSaveMsgNewsHis");

		String esbdebug = pro.getProperty("esbdebug");
		String keystore_path = pro.getProperty("keystore_path");
		String keystore_password = pro.getProperty("keystore_password");
		String trustkeystore_path = pro.getProperty("trustkeystore_path");
		String trustkeystore_password = pro.getProperty("trustkeystore_password");
		
		String dwpspproxy_enable = pro.getProperty("dwpspproxy_enable");
		String dwpspproxy_licenseKey = pro.getProperty("dwpspproxy_licenseKey");
		// 加载esb统计日志开关
		String esblog = pro.getProperty("esblog");
		// 记录日志
		logConfigItem("appinstanceid", appInstanceId);
		logConfigItem("appidList", appidList);

		// Only this copy gets the empty-string default for AppInstanceConfig;
		// AppIdUtil.initAppidList below still receives the raw value, which may be null.
		String strappidList = getAndLogConfigItemValueOrDef("appidList", appidList,
				"");
		logConfigItem("jmsserver", jmsserver == null ? "调用总线获取(jmsserver)" : jmsserver);
		logConfigItem("uddiaddress",
				uddiaddress == null ? "总线配置文件中，【uddiaddress】项为空，将从数据库中加载该地址" : uddiaddress);

		// Boolean defaults: netAble and isSaveMsgNewsHis default to true, the rest to false when
		// the item is absent.
		boolean blnnetAble = getAndLogConfigItemValueOrDef("netAble", netAble, true);
		boolean blnnetReuseHttpClient = getAndLogConfigItemValueOrDef("netReuseHttpClient", netReuseHttpClient,false) ;
		boolean bIsSaveMsgNewsHis = getAndLogConfigItemValueOrDef("isSaveMsgNewsHis", isSaveMsgNewsHis, true);

		boolean blnmsgAble = getAndLogConfigItemValueOrDef("msgAble", msgAble, false);
		
		boolean blnesbdebug = getAndLogConfigItemValueOrDef("esbdebug", esbdebug, false);
		// 是否启动公共服务平台代理，默认不启动。
		boolean blndwpspproxy_enable = getAndLogConfigItemValueOrDef("dwpspproxy_enable", dwpspproxy_enable, false);
		// log参数值获取，默认为false
		boolean blnesblog = getAndLogConfigItemValueOrDef("esblog", esblog, false);
		// 授权码不写入日志明文
		logConfigItem("dwpspproxy_licenseKey", dwpspproxy_licenseKey == null? "公共服务平台代理授权码" : "******");
		// Raw strings such as keystore paths, passwords and the license key are stored unchanged,
		// including null when absent.
		AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
		appInstanceConfig.setAppInstanceId(appInstanceId);
		appInstanceConfig.setNetAble(blnnetAble);
		appInstanceConfig.setMsgAble(blnmsgAble);
		appInstanceConfig.setNetReuseHttpClient(blnnetReuseHttpClient);
		appInstanceConfig.setUddiaddress(uddiaddress);
		appInstanceConfig.setJmsserver(jmsserver);
		appInstanceConfig.setSaveMsgNewsHis(bIsSaveMsgNewsHis);
		appInstanceConfig.setAppidList(strappidList);
		
		appInstanceConfig.setEsbdebug(blnesbdebug);
		appInstanceConfig.setKeystore_path(keystore_path);
		appInstanceConfig.setKeystore_password(keystore_password);
		appInstanceConfig.setTrustkeystore_path(trustkeystore_path);
		appInstanceConfig.setTrustkeystore_password(trustkeystore_password);
		// 公共平台代理启动标记
		appInstanceConfig.setDwpspproxyenable(blndwpspproxy_enable);
		// 公共平台代理授权码
		appInstanceConfig.setDwpspproxyLicenseKey(dwpspproxy_licenseKey);
		
		appInstanceConfig.setEsblog(blnesblog);
		
		logger.info("加载总线配置文件结束");

		// A missing uddiaddress is filled by UddiClient; the log line after it reports whatever
		// address ended up in the config.
		if (appInstanceConfig.getUddiaddress() == null) {
			UddiClient uddiClient = UddiClient.getInstance();
			uddiClient.initUddiAddress();
		}
		logger.info("总线地址加载成功：" + appInstanceConfig.getUddiaddress());

		// 开启消息处理线程
		if (blnmsgAble) {
			// 加载JMS地址
			try {
				// A JMS lookup failure is only logged; startup goes on to the application list and
				// threads.
				WeblogicJmsUrlUtil.setJmsUrl(jmsserver);
				String jmsUrl = WeblogicJmsUrlUtil.findJmsUrl();
				logger.info("加载Weblogic JMS地址成功：" + jmsUrl);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 初始化应用列表
			AppIdUtil.initAppidList(appidList);
			// The DBID must be initialised before listenSelfQueueJndi, because listenAppidQueue
			// reads it for every application id; a failure here is logged and the listeners then
			// use whatever getActrualDBID returns.
			try {
				AppIdUtil.initActrualDBID();
			} catch (AppException e2) {
				logger.error("初始化系统DBID出错:" + e2.getMessage(), e2);
			}

			// 开启消息监听
			listenSelfQueueJndi();

			// 消息引擎
			LesbConfigListener.startJMsgTempToBufferThread();
			// Handle threads iterate AppIdUtil.getAppidList, so they depend on initAppidList
			// having run above.
			LesbConfigListener.startJMsgSendThread();
			LesbConfigListener.startJMsgHandleThread();
			
			//新闻引擎
			LesbConfigListener.startJNewsTempToBufferThread();
			LesbConfigListener.startJNewsSendThread();
			LesbConfigListener.startJNewsHandleThread();
		}
	}

	public static void startJMsgTempToBufferThread() {
		//启动线程
		STempToBufferThread.getInstance().startTempToBuffer();
		//定时调度
		TempMsgScheduledThread.getInstance().startTempMsgScheduled();
		//记录日志
		logger.info("启动消息入列线程！");
	}
	
	/**
	 * Stops the scheduler before the worker, the reverse of the start order.
	 */
	public static void stopJMsgTempToBufferThread() {
		//停止定时调度
		TempMsgScheduledThread.getInstance().stopTempMsgScheduled();
		//停止线程
		STempToBufferThread.getInstance().stopTempToBuffer();
		//记录日志
		logger.info("停止消息入列线程！");
	}
	
	public static void startJMsgSendThread() {
		//启动线程
		MsgSendThread.getInstance().startMsgSend();
		//定时调度
		SendingScheduledThread.getInstance().startMsgSendScheduled();
		//记录日志
		logger.info("启动消息发送线程！");
	}
	
	public static void stopJMsgSendThread() {
		//停止定时调度
		SendingScheduledThread.getInstance().stopMsgSendScheduled();
		//停止线程
		MsgSendThread.getInstance().stopMsgSend();
		//记录日志
		logger.info("停止消息发送线程！");
	}

	/**
	 * Handler methods are initialised before any per-application thread is added; one
	 * MsgHandleThread is registered per application id, then a single interval scheduler starts.
	 */
	public static void startJMsgHandleThread() {
		//初始化消息处理方法
		HandleConfigUtil.initHandMethd();
		//启动消息处理主线程
		for (String appid : AppIdUtil.getAppidList()) {
			MsgHandleThread.addMsgHandleThread(appid);
			//启动记录日志
			logger.info("应用实例【" + appid + "】启动消息处理线程！");
		}
		//启动消息处理调度线程
		MsgHandleIntervalThread.getInstance().startMsgHandleInterval();
	}
	
	/**
	 * The scheduler is stopped first so it cannot act on handle threads while they are being
	 * removed one by one.
	 */
	public static void stopJMsgHandleThread() {
		//停止定时调度
		MsgHandleIntervalThread.getInstance().stopMsgHandleInterval();		
		//停止线程
		for (String appid : AppIdUtil.getAppidList()) {
			MsgHandleThread.removeMsgHandleThread(appid);
			//记录日志
			logger.info("应用实例【" + appid + "】停止消息处理线程！");
		}
	}
	
	public static void startJNewsTempToBufferThread() {
		//启动线程
		PTempNewsToBufferThread.getInstance().startPTempNewsToBuffer();
		//定时调度
		TempNewsScheduledThread.getInstance().startTempNewsScheduled();
		//记录日志
		logger.info("启动新闻入列线程！");
	}
	
	/**
	 * Unlike the message engine, the news worker is stopped before its scheduler.
	 */
	public static void stopJNewsTempToBufferThread() {
		//停止线程
		PTempNewsToBufferThread.getInstance().stopPTempNewsToBuffer();
		//停止定时调度
		TempNewsScheduledThread.getInstance().stopTempNewsScheduled();
		//记录日志
		logger.info("停止新闻入列线程！");
	}

	public static void startJNewsSendThread() {
		//启动线程
		NewsPublishThread.getInstance().startNewsPublish();
		//定时调度
		PublishScheduledThread.getInstance().startPublishScheduled();
		//记录日志
		logger.info("启动新闻发送线程！");
	}
	
	public static void stopJNewsSendThread() {
		//停止线程
		NewsPublishThread.getInstance().stopNewsPublish();
		//停止定时调度
		PublishScheduledThread.getInstance().stopPublishScheduled();
		//记录日志
		logger.info("停止新闻发送线程！");
	}

	public static void startJNewsHandleThread() {
		//启动新闻处理主线程
		for (String appid : AppIdUtil.getAppidList()) {
			NewsHandleThread.addNewsHandleThread(appid);
			//记录日志
			logger.info("应用实例【" + appid + "】启动新闻处理线程！");
		}
		//启动新闻处理调度线程
		NewsHandleIntervalThread.getInstance().startNewsHandleInterval();
	}
	
	/**
	 * Removes per-application news threads first and stops the interval scheduler last, the
	 * reverse of the start order.
	 */
	public static void stopJNewsHandleThread() {
		//停止线程
		for (String appid : AppIdUtil.getAppidList()) {
			NewsHandleThread.removeNewsHandleThread(appid);
			//记录日志
			logger.info("应用实例【" + appid + "】停止新闻处理线程！");
		}
		//停止定时调度
		NewsHandleIntervalThread.getInstance().stopNewsHandleInterval();
	}
	
	
	/**
	 * Tries to start a queue listener for each application id; an id whose first attempt throws
	 * gets its own background retry thread, so one failing id does not block the others.
	 */
	private static void listenSelfQueueJndi() {
		List<String> appidList = AppIdUtil.getAppidList();
		// With an empty list the loop below does nothing; this only logs the fact.
		if (appidList.isEmpty()) {
			logger.info("未读取到应用列表，无需开启消息队列监听");
		}

		for (final String appid : appidList) {
			try {
				listenAppidQueue(appid);
			} catch (Exception e) {
				logger.error("开启【" + appid + "】的消息队列监听失败：" + e.getMessage(), e);

				// 开启后台线程，五分钟重连
				Thread reconnect = new Thread() {

					@Override
					public void run() {
						// Each pass sleeps 300000 ms (five minutes) and then retries, so counts 1
						// to 5 give five retries; on the sixth pass the count reaches 6 and the
						// thread returns without trying again.
						int count = 0;
						while (!LesbConfigListener.isDestroyed) {

							try {
								// 等候五分钟
								Thread.sleep(300000);
							} catch (InterruptedException e) {
								// An interrupt is logged and does not end the thread; the loop
								// goes on to the retry.
								logger.error("【" + appid + "】的消息队列监听：" + e.getMessage(), e);
							}

							// 重连次数大于5，退出
							count++;
							if (count > 5) {
								return;
							}

							try {
								// Success returns at once; a failure is logged and the loop sleeps
								// again unless isDestroyed was set meanwhile.
								listenAppidQueue(appid);
								// 无异常，退出
								return;
							} catch (Exception e) {
								logger.error("开启【" + appid + "】的消息队列监听失败：" + e.getMessage(), e);
							}

						}
					}

				};
				reconnect.start();
			}

		}
	}
	
	/**
	 * Reads the DBID from AppIdUtil and asks AppJndiUtil whether this id and jgtz have the message
	 * engine enabled; only then is a MsgListener created, connected, given automatic reconnection
	 * and registered for shutdown.
	 */
	private static void listenAppidQueue(String appid ) throws AppException, InitJmsUrlException {
		// 获取jgtz
		String jgtz = AppIdUtil.getActrualDBID();
		
		// 判断是否开启了消息引擎
		boolean msgSupport = AppJndiUtil.findAppidMsgSupport(appid, jgtz);
		if (msgSupport) {
			MsgListener msgListener = new MsgListener(appid,jgtz);
			msgListener.connecte();
			msgListener.enableReConnection();
			// Registration happens only after connecte returns, so a listener whose connection
			// throws is never added and is not closed on shutdown.
			msgListeners.add(msgListener);

			logger.info("开启【" + appid + ":" + jgtz + "】的消息队列监听成功:" + msgListener.getJndi());
		} else {
			logger.info("应用【" + appid + "】【" + jgtz + "】未开启消息引擎，暂停队列监听");
		}
	}

	/**
	 * Logs the item value, or notes the item is empty when null, without changing anything.
	 */
	private static void logConfigItem(String itemName, String itemValue) {
		if (itemValue == null) {
			logger.info("总线配置文件中，【" + itemName + "】项为空！");
		} else {
			logger.info("加载总线配置项【" + itemName + "】为：" + itemValue);
		}
	}

	/**
	 * Returns the value unchanged when present, otherwise the default; an empty string counts as
	 * present.
	 */
	private static String getAndLogConfigItemValueOrDef(String itemName, String itemValue, String defaultvalue) {
		if (itemValue == null) {
			logger.info("总线配置文件中，【" + itemName + "】项为空，使用默认值：" + defaultvalue);
			return defaultvalue;
		} else {
			logger.info("加载总线配置项【" + itemName + "】为：" + itemValue);
			return itemValue;
		}
	}

	/**
	 * Parses an int item; for example "30" gives 30, while "abc" is logged as an error and the
	 * default is returned.
	 */
	public static int getAndLogConfigItemValueOrDef(String itemName, String itemValue, int defaultvalue) {
		if (itemValue == null) {
			logger.info("总线配置文件中，【" + itemName + "】项为空，使用默认值：" + defaultvalue);
			return defaultvalue;
		} else {
			int value;
			try {
				value = Integer.parseInt(itemValue);
			} catch (NumberFormatException e) {
				value = defaultvalue;
				logger.error("总线配置文件中，【" + itemName + "】项为【" + itemValue + "】，不能转化为int，使用默认值：" + defaultvalue
						+ "，报错信息：" + e.getMessage());
			}

			logger.info("加载总线配置项【" + itemName + "】为：" + value);
			return value;
		}
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so a value like "yes" or "1"
	 * yields false rather than the default.
	 */
	public static boolean getAndLogConfigItemValueOrDef(String itemName, String itemValue, boolean defaultvalue) {
		if (itemValue == null) {
			logger.info("总线配置文件中，【" + itemName + "】项为空，使用默认值：" + defaultvalue);
			return defaultvalue;
		} else {
			boolean value = Boolean.valueOf(itemValue);

			logger.info("加载总线配置项【" + itemName + "】原始值为【" + itemValue + "】，有效值为：" + value);
			return value;
		}
	}
}
