/*
 * Caches per-application messaging settings fetched from LesbService through LocalServiceClient:
 * the queue JNDI name and a listen flag keyed by appid and jgtz, and each appid's default jgtz.
 * Each find method loads a missing entry synchronously and lets the failure reach the caller. An
 * existing entry is reloaded at most every five minutes; a reload failure is only logged, and the
 * old value keeps being returned. The refresh time is stamped before the reload, so a failed
 * reload is not retried until the next interval passes.
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.serviceclient.LocalServiceClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppJndiUtil {
    private static Logger log = Logger.getLogger(AppJndiUtil.class);

    // listeners, senders and reconnect threads read and fill these at the same time
    private static Map<String, String> appMsgJndiMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Maps appid to the default jgtz last returned by gAppDefaultRTMsgConfig.
     */
    private static Map<String, String> appFirstJgtzMap = Collections.synchronizedMap(new HashMap<String, String>());
    private static Map<String, Boolean> appMsgEnginSupportMap = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Last refresh time in milliseconds per appid&jgtz key, shared by findAppidMsgSupport and
     * findQueueJNDI, so a refresh through either one also delays the other's.
     */
    private static Map<String, Long> appMsgJndiDateMap = Collections.synchronizedMap(new HashMap<String, Long>());
    private static Map<String, Long> app_jgtzDateMap = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long refreshInterval = 5 * 60L * 1000;

    public static void addAppFirstJgtz(String appid, String jgtz) {
        appFirstJgtzMap.put(appid, jgtz);
    }

    public static void addAppRTMsgEngineSupport(String appid, String jgtz, String msgSupport) {
        // Only the exact string "1" counts as supported; null, "0" or any other value stores
        // false.
        boolean b = "1".equals(msgSupport) ? true : false;
        appMsgEnginSupportMap.put(getMapKey(appid, jgtz), b);
    }

    public static void addMsgJndi(String appid, String jgtz, String jndi) {
        appMsgJndiMap.put(getMapKey(appid, jgtz), jndi);
    }

    public static String findAppidFirstJgtz(String appid) throws AppException {
        if (!appFirstJgtzMap.containsKey(appid)) {
            // A first load is not caught, so its AppException reaches the caller. No timestamp is
            // stored here, so the next call finds none and reloads once more immediately.
            updateAppidFirstRTMsgConfig(appid);
        } else if (shouldApp_JgtzRefresh(appid)) {
            app_jgtzDateMap.put(appid, System.currentTimeMillis());
            try {
                updateAppidFirstRTMsgConfig(appid);
            } catch (Exception e) {
                log.warn("定时更新应用【" + appid + "】的默认机构特征时出错：" + e.getMessage(), e);
            }
        }
        return appFirstJgtzMap.get(appid);
    }

    public static boolean findAppidMsgSupport(String appid, String jgtz) throws AppException {

        if (!appMsgEnginSupportMap.containsKey(getMapKey(appid, jgtz))) {
            updateAppidRTMsgConfig(appid, jgtz);
        } else if (shouldAppMsgJndiRefresh(appid, jgtz)) {
            appMsgJndiDateMap.put(getMapKey(appid, jgtz), System.currentTimeMillis());
            try {
                updateAppidRTMsgConfig(appid, jgtz);
            } catch (Exception e) {
                log.warn("定时更新应用【" + appid + "】的消息配置时出错：" + e.getMessage(), e);
            }
        }
        return appMsgEnginSupportMap.get(getMapKey(appid, jgtz));
    }

    public static String findQueueJNDI(String appid, String jgtz) throws AppException {

        if (!appMsgJndiMap.containsKey(getMapKey(appid, jgtz))) {
            updateAppidRTMsgConfig(appid, jgtz);
        } else if (shouldAppMsgJndiRefresh(appid, jgtz)) {
            appMsgJndiDateMap.put(getMapKey(appid, jgtz), System.currentTimeMillis());
            try {
                updateAppidRTMsgConfig(appid, jgtz);
            } catch (Exception e) {
                log.warn("定时更新应用【" + appid + "】的消息配置时出错：" + e.getMessage(), e);
            }
        }
        return appMsgJndiMap.get(getMapKey(appid, jgtz));

    }

    private static void updateAppidRTMsgConfig(String appid, String jgtz) throws AppException {
        DataObject para = new DataObject();
        para.put("appid", appid);
        para.put("jgtz", jgtz);
        DataObject result = null;
        try {
            // A BusinessException is rethrown as an AppException with the original as its cause,
            // so callers handle a single checked type.
            result = LocalServiceClient.invokeService("LesbService", "gAppRTMsgConfig", para);
        } catch (BusinessException e) {
            AppException ae = new AppException(e.getMessage());
            ae.initCause(e);
            throw ae;
        }

        // Any deal_result other than "1", including a missing one, is a failure, and nothing is
        // cached.
        if (!"1".equals(result.getString("deal_result"))) {
            throw new AppException("获取应用【" + appid + "】的默认即时消息配置失败：" + result.getString("deal_message"));
        } else {
            String jndi = result.getString("queue_jndi");
            String msgenginesupport = result.getString("islisten");

            // If queue_jndi is absent, null is stored; containsKey is then true, so no reload
            // happens until the refresh interval passes.
            AppJndiUtil.addMsgJndi(appid, jgtz, jndi);
            AppJndiUtil.addAppRTMsgEngineSupport(appid, jgtz, msgenginesupport);
        }
    }


    private static void updateAppidFirstRTMsgConfig(String appid) throws AppException {
        DataObject para = new DataObject();
        para.put("appid", appid);
        DataObject result = null;
        try {
            result = LocalServiceClient.invokeService("LesbService", "gAppDefaultRTMsgConfig", para);
        } catch (BusinessException e) {
            AppException ae = new AppException(e.getMessage());
            ae.initCause(e);
            throw ae;
        }

        if (!"1".equals(result.getString("deal_result"))) {
            throw new AppException("获取应用【" + appid + "】的默认即时消息配置失败：" + result.getString("deal_message"));
        } else {
            String jgtz = result.getString("jgtz");
            String jndi = result.getString("queue_jndi");
            String msgenginesupport = result.getString("islisten");
            // Caches under the jgtz the service returned, which also fills that appid&jgtz entry,
            // so a later findQueueJNDI for that jgtz is served from the cache.
            AppJndiUtil.addAppFirstJgtz(appid, jgtz);
            AppJndiUtil.addMsgJndi(appid, jgtz, jndi);
            AppJndiUtil.addAppRTMsgEngineSupport(appid, jgtz, msgenginesupport);
        }
    }

    private static boolean shouldApp_JgtzRefresh(String appid) {
        if (!app_jgtzDateMap.containsKey(appid)) {
            return true;
        } else {
            if (shouldRefresh(app_jgtzDateMap.get(appid))) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean shouldAppMsgJndiRefresh(String appid, String jgtz) {
        if (!appMsgJndiDateMap.containsKey(getMapKey(appid, jgtz))) {
            return true;
        } else {
            if (shouldRefresh(appMsgJndiDateMap.get(getMapKey(appid, jgtz)))) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean shouldRefresh(long lastRefreshTime) {
        // Uses strictly greater than: with the last refresh at 1000, a time of 301000 is not due
        // yet, but 301001 (elapsed 300001) is.
        if ((System.currentTimeMillis() - lastRefreshTime) > refreshInterval) {
            return true;
        } else {
            return false;
        }
    }


    private static String getMapKey(String appid, String jgtz) {
        // Joins with "&", so ("a&b","c") and ("a","b&c") both give the key "a&b&c".
        return appid + "&" + jgtz;
    }


}
