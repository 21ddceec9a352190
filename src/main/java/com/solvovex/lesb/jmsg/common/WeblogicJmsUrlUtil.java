/*
 * Holds one JMS provider URL for the whole process in a static field. It is filled by setJmsUrl
 * or, when that value is null or empty, by calling the local service "gJmsUrl" of "LesbService".
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.serviceclient.LocalServiceClient;

public class WeblogicJmsUrlUtil {
    private static String JMS_URL;

    public static void setJmsUrl(String jmsUrlIN) throws InitJmsUrlException, AppException {
        JMS_URL = jmsUrlIN;
        if (JMS_URL == null || "".equals(JMS_URL))
            initJmsUrl();
    }

    private static void initJmsUrl() throws InitJmsUrlException, AppException {
        DataObject result;
        try {
            result = LocalServiceClient.invokeService("LesbService", "gJmsUrl", new DataObject());
        } catch (Exception e) {
            throw new InitJmsUrlException("调用服务获取JMS地址出错，调用服务出错：" + e.getMessage(), e);
        }

        // Only a deal_result of "1" counts as success. Otherwise deal_message goes into the
        // exception and JMS_URL keeps its previous value.
        if (!"1".equals(result.getString("deal_result"))) {
            throw new InitJmsUrlException("调用服务获取JMS地址出错，返回结果中包含错误信息：" + result.getString("deal_message"));
        }

        JMS_URL = result.getString("jms_url");
    }

    /**
     * While no non-empty URL is stored, every call invokes the service again, for example when the
     * service returned no jms_url.
     */
    public static String findJmsUrl() throws InitJmsUrlException, AppException {
        if (JMS_URL == null || "".equals(JMS_URL))
            initJmsUrl();
        return JMS_URL;
    }
}
