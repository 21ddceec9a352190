/*
 * Answers whether a source appid/jgtz may send to a target appid/jgtz, using one cached list of
 * allowed target keys fetched from LesbService's gMsgSendPolicy. The list is reused only while it
 * belongs to the same source and is less than five minutes old. A check for a different source
 * refetches and replaces the list. checkMsgSendPolicy is synchronized, which keeps the clearing
 * and refilling of the shared list from overlapping with lookups.
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.lesb.serviceclient.LocalServiceClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class AppMsgSendPolicyUtil {
	private static Logger log = Logger.getLogger(AppMsgSendPolicyUtil.class);
	private static List<String> appMsgList = new ArrayList<String>();
	private static boolean IstinitMsgList = false;
	/** the source (appid&jgtz) that appMsgList was fetched for */
	private static String listSource;
	private static final long refreshInterval = 5 * 60L * 1000;
	private static long flushtime = new Date().getTime();

	public static synchronized boolean checkMsgSendPolicy(String sourceappid,
			String sourcejgtz, String targetappid, String targetjgtz) {

		boolean flag = false;

		try {

			updateMsgSendPolicy(sourceappid, sourcejgtz);

			String app = getValue(targetappid, targetjgtz);

			// Any failure, including a failed fetch, is logged and yields false, so callers see a
			// denial rather than an exception.
			if (app != null)
				flag = true;
		} catch (Exception e) {
			log.error(e);

		}

		return flag;
	}

	private static void updateMsgSendPolicy(String appid, String jgtz)
			throws AppException {

		if (IstinitMsgList && createKey(appid, jgtz).equals(listSource) && !shouldRefresh())

			return;
		log.debug("连接总线服务器获取发送策略");
		try {
			DataObject para = new DataObject();

			para.put("appid", appid);
			para.put("jgtz", jgtz);

			// The list is cleared and marked uninitialized before the call, so if the fetch
			// throws, the next check refetches instead of reusing partial data.
			appMsgList.clear();
			IstinitMsgList = false;

			DataObject result = LocalServiceClient.invokeService("LesbService",
					"gMsgSendPolicy", para);

			DataStore targetapplist = result.getDataStore("targetapplist");

			for (int i = 0; i < targetapplist.rowCount(); i++) {
				String targetappid = targetapplist.getString(i, "appid");
				String targetjgtz = targetapplist.getString(i, "jgtz");

				appMsgList.add(createKey(targetappid, targetjgtz));

			}

			IstinitMsgList = true;
			listSource = createKey(appid, jgtz);

		} catch (Exception e) {
			AppException ae = new AppException(e.getMessage());
			ae.initCause(e);

			throw ae;
		}

		// The time is stamped only after a successful fetch.
		flushtime = new Date().getTime();

	}

	private static boolean shouldRefresh() {
		if ((System.currentTimeMillis() - flushtime) > refreshInterval) {
			return true;
		} else {
			return false;
		}
	}

	private static String getValue(String appid, String jgtz) {

		String app = null;

		// Linear scan comparing against keys built with the same appid&jgtz format used to fill
		// the list.
		for (int i = 0; i < appMsgList.size(); i++) {
			String currentapp = appMsgList.get(i);

			if (createKey(appid, jgtz).equals(currentapp)) {
				app = currentapp;
				break;
			}
		}

		return app;
	}

	private static String createKey(String appid, String jgtz) {

		return appid + "&" + jgtz;
	}

}
