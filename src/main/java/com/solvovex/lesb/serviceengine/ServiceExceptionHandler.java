/*
 * Turns a LESBException into the error XML that goes back to a caller, as one DataObject
 * serialized by XMLUtil. If serialization fails, the same two attributes are written out by hand,
 * so an answer still returns.
 */
package com.solvovex.lesb.serviceengine;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.ServiceWSDLHandler;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;

import org.apache.log4j.Logger;

/**
 * 将服务提供时的异常转为返回给调用方的XML：_lesb__errcode_为异常编码（非0），
 * _lesb__errcode_text为异常信息，调用方（LocalServiceClient）据此抛出BusinessException。
 */
public class ServiceExceptionHandler {
    private static Logger logger = Logger.getLogger(ServiceExceptionHandler.class);

    public static String handleException(LESBException e) {
        // A code of 0 would read as success on the calling side, so it falls back to the default.
        int errcode = e.getExceptionCode() == 0 ? ExceptionCode.defaultCode : e.getExceptionCode();
        // A null message becomes a fixed placeholder, so the text attribute is always present.
        String errtext = e.getMessage() == null ? "未知异常" : e.getMessage();
        DataObject vdo = new DataObject();
        vdo.put("_lesb__errcode_", errcode);
        vdo.put("_lesb__errcode_text", errtext);
        try {
            return XMLUtil.DataObjectToXmlString(vdo);
        } catch (AppException ae) {
            logger.error("异常信息转为XML时出错：" + ae.getMessage(), ae);
            // In the hand-built fallback, the text passes through
            // ServiceWSDLHandler.stripNonValidXMLCharacters before it is placed in the attribute.
            // The code is an int, so it needs no such step.
            return "<?xml version=\"1.0\" encoding=\"GBK\"?><p><s _lesb__errcode_=\"" + errcode
                    + "\"/><s _lesb__errcode_text=\"" + ServiceWSDLHandler.stripNonValidXMLCharacters(errtext) + "\"/></p>";
        }
    }
}
