/*
 * Static entry points that call a named operation of a bus service with an XML parameter string
 * and return its XML result. The first invoke overload picks a transport from AppInstanceConfig
 * flags: the DwPspProxy singleton when that proxy is enabled, a direct call to the service
 * endpoint looked up through UddiClient when isNetAble is true, or otherwise a relay through the
 * bus's serviceProxy operation. The other overloads take a caller-given bus address, and every
 * invoke method turns a null or empty result into an LESBException. checkServiceError is a
 * separate step, run on a returned string to raise the error code and text a provider put into it.
 */
package com.solvovex.lesb.serviceengine;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.ServiceWSDL;
import com.solvovex.lesb.dwpspproxy.DwPspProxy;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceclient.ClientAdapter;
import com.solvovex.lesb.util.HttpJSONClient;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ServiceClient {
    /**
     * Default timeout in seconds. It is static, so it is shared by every caller of the
     * three-argument invokeService, which multiplies it by 1000 (the default 60 becomes 60000 ms).
     */
    private static int SERVICE_INVOKE_TIMEOUT = 60;


    public static int getSERVICE_INVOKE_TIMEOUT() {
        return SERVICE_INVOKE_TIMEOUT;
    }


    /**
     * Changes the timeout class-wide, so it applies to all later invokeService calls in the same
     * JVM, not only those of the caller.
     */
    public static void setSERVICE_INVOKE_TIMEOUT(int sERVICE_INVOKE_TIMEOUT) {
        SERVICE_INVOKE_TIMEOUT = sERVICE_INVOKE_TIMEOUT;
    }


    /**
     * 调用服务方法
     *
     * @param serviceName   微服务名
     * @param operationName 操作名
     * @param xmlPara       传参的xml字符串
     * @throws LESBException
     */
    public static String invokeService(String serviceName, String operationName, String xmlPara)
            throws LESBException {
        // Converts seconds to the millisecond wait that the overload expects. For example, a
        // setting of 30 gives 30000.
        return invokeServiceWithWaitTime(serviceName, operationName, xmlPara, 1000
                * SERVICE_INVOKE_TIMEOUT);
    }

    /**
     * 调用服务方法，该方法可设置接口执行超时等待时间。
     *
     * @param serviceName   微服务名
     * @param operationName 操作名
     * @param xmlPara       传参的xml字符串
     * @param waitTime      接口执行超时等待时间，单位毫秒
     * @throws LESBException
     */
    public static String invokeServiceWithWaitTime(String serviceName, String operationName, String xmlPara, long waitTime)
            throws LESBException {
        String result = null;
        UddiClient uddiClient = UddiClient.getInstance();
        // The proxy flag is tested first, so when it is on, isNetAble is never consulted.
        if (AppInstanceConfig.getInstance().isDwpspproxyenable()) {
            // The singleton proxy's server URL and license key are set again on every call, so a
            // changed bus address or key takes effect on the next invocation.
            DwPspProxy.getInstance().setDwPspServerUrl(uddiClient.getUddiAddress());
            DwPspProxy.getInstance().setLicenseKey(AppInstanceConfig.appInstanceConfig.getDwpspproxyLicenseKey());
            result = DwPspProxy.getInstance().invokeService(serviceName, operationName, xmlPara, waitTime);
        } else if (AppInstanceConfig.getInstance().isNetAble()) {
            // The bus is asked for this service's registered endpoint. If none with a URL is
            // found, UNREGISTERED_SERVICE is thrown before any call is made.
            ServiceWSDL wsdl = uddiClient.getServiceAddress(serviceName);
            // Exact, case-sensitive match. Any other protocol value, including null, goes to the
            // ClientAdapter web-service call.
            if ("http-json".equals(wsdl.getProtocal())) {
                HttpJSONClient httpjsonclient = new HttpJSONClient();
                result = httpjsonclient.invokeRestService(wsdl.getUrl(), serviceName, operationName, xmlPara, waitTime);
            } else {
                ClientAdapter clientAdapter = new ClientAdapter();
                // The remote operation is always the generic invokeService, with the real service
                // and operation names passed along as arguments.
                result = clientAdapter.invokeServiceWithWaitTime(wsdl.getUrl(), wsdl
                        .getNameSpace(), "invokeService", serviceName, operationName,
                        xmlPara, waitTime);
            }
        } else {
            // Fallback when neither flag is set. The request goes to the bus address itself,
            // naming serviceProxy as the operation and passing a second namespace plus
            // invokeService for the relayed call.
            ClientAdapter clientAdapter = new ClientAdapter();
            result = clientAdapter.serviceProxyWithWaitTime(uddiClient.getUddiAddress(),
                    uddiClient.getUddiNameSpace(), "serviceProxy", serviceName, operationName,
                    xmlPara, "http://serviceproxy.solvovex.com", "invokeService", waitTime);
        }
        // An empty string counts as failure just like null. The message names the target as
        // service.operation.
        if (result == null || "".equals(result)) {
            throw new LESBException(ExceptionCode.defaultCode, "访问服务【" + serviceName + "." + operationName
                    + "】时请求结果为空");
        }
        return result;
    }


    /**
     * 根据业务总线地址调用服务方法
     *
     * @param uddiaddress   业务总线地址
     * @param serviceName   微服务名
     * @param operationName 操作名
     * @param xmlPara       传参的xml字符串
     * @throws LESBException
     */
    public static String invokeServiceWithWaitTime(String uddiaddress, String serviceName,
                                                   String operationName,
                                                   String xmlPara, long waitTime) throws LESBException {
        // Works like the lookup branch above but against the caller's bus address. There is no
        // proxy branch and no http-json branch, so every service reached this way is called
        // through ClientAdapter.
        String result = null;
        UddiClient uddiClient = UddiClient.getInstance();
        if (AppInstanceConfig.getInstance().isNetAble()) {
            ServiceWSDL wsdl = uddiClient.getServiceAddress(uddiaddress, serviceName);
            ClientAdapter clientAdapter = new ClientAdapter();
            result = clientAdapter.invokeServiceWithWaitTime(wsdl.getUrl(), wsdl
                    .getNameSpace(), "invokeService", serviceName, operationName,
                    xmlPara, waitTime);
        } else {
            ClientAdapter clientAdapter = new ClientAdapter();
            result = clientAdapter.serviceProxyWithWaitTime(uddiaddress,
                    uddiClient.getUddiNameSpace(), "serviceProxy", serviceName, operationName,
                    xmlPara, "http://serviceproxy.solvovex.com", "invokeService", waitTime);
        }
        if (result == null || "".equals(result)) {
            // Unlike the first overload, this message does not include the service name.
            throw new LESBException(ExceptionCode.defaultCode, "访问服务时请求结果为空");
        }
        return result;
    }


    /**
     * 根据业务总线地址调用服务方法 http协议
     *
     * @param uddiaddress   业务总线地址
     * @param serviceName   微服务名
     * @param operationName 操作名
     * @param xmlPara       传参的xml字符串
     * @throws LESBException
     */
    public static String invokeServiceWithWaitTimeByProxy(String uddiaddress, String serviceName,
                                                          String operationName,
                                                          String xmlPara, long waitTime) throws LESBException {
        // Always relays through the given bus address, whatever the config flags say.
        String result = null;
        UddiClient uddiClient = UddiClient.getInstance();
        ClientAdapter clientAdapter = new ClientAdapter();
        result = clientAdapter.serviceProxyWithWaitTime(uddiaddress,
                uddiClient.getUddiNameSpace(), "serviceProxy", serviceName, operationName,
                xmlPara, "http://serviceproxy.solvovex.com", "invokeService", waitTime);

        if (result == null || "".equals(result)) {
            throw new LESBException(ExceptionCode.defaultCode, "访问服务时请求结果为空");
        }
        return result;
    }


    /**
     * 根据业务总线地址调用服务方法 https协议
     *
     * @param uddiaddress   业务总线地址
     * @param serviceName   微服务名
     * @param operationName 操作名
     * @param xmlPara       传参的xml字符串
     * @throws LESBException
     */
    public static String invokeServiceWithWaitTimeByProxyByHttps(String uddiaddress, String serviceName,
                                                                 String operationName,
                                                                 String xmlPara, long waitTime) throws LESBException {
        // Same relay as the HTTP variant, but through the HTTPS client method.
        // UddiClient.isHttpsProtocal reports which of the two fits a registered esbid.
        String result = null;
        UddiClient uddiClient = UddiClient.getInstance();
        ClientAdapter clientAdapter = new ClientAdapter();
        result = clientAdapter.serviceProxyWithWaitTimeByHttps(uddiaddress,
                uddiClient.getUddiNameSpace(), "serviceProxy", serviceName, operationName,
                xmlPara, "http://serviceproxy.solvovex.com", "invokeService", waitTime);

        if (result == null || "".equals(result)) {
            throw new LESBException(ExceptionCode.defaultCode, "访问服务时请求结果为空");
        }
        return result;
    }


    /**
     * 判断服务调用是否有异常，并抛出异常
     *
     * @param result 调用服务返回结果
     * @throws LESBException 抛出服务提供出现的异常
     */
    public static void checkServiceError(String result) throws LESBException {
        // Only the first two direct child elements named s under the root are examined. For
        // example, <r><s errcode="5"/><s errtext="bad"/></r> throws code 5 with text bad, and
        // <r><s errcode="5"/></r> throws code 5 with 未知异常. Any other shape returns normally.
        Document doc = null;
        try {
            // 解析时不加载外部实体
            SAXReader reader = new SAXReader();
            // setFeature throws SAXException if the parser does not support a feature, and the
            // catch below reports that as XMLError.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // A null result makes the StringReader constructor throw NullPointerException, which
            // is not caught here.
            doc = reader.read(new StringReader(result));
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new LESBException(ExceptionCode.XMLError, "解析XML出错,错误原因:[" + e.getMessage() + "]");
        } catch (SAXException e) {
            e.printStackTrace();
            throw new LESBException(ExceptionCode.XMLError, "解析XML出错,错误原因:[" + e.getMessage() + "]");
        }
        Element root = doc.getRootElement();

        List<?> singleParaNodes = root.elements("s");
        Iterator<?> iterator = singleParaNodes.iterator();

        if (iterator.hasNext()) {
            Element codeElement = (Element) iterator.next();
            // A first s element without attributes is taken as a normal result.
            if (codeElement.attributes() == null || codeElement.attributes().size() == 0) {
                return;
            }
            // Only the attribute in first position is checked. An errcode placed after another
            // attribute is ignored, and the method returns.
            Attribute errorcode = codeElement.attribute(0);
            if ("errcode".equals(errorcode.getName())) {
                // 失败
                int errorCode = Integer.parseInt(((String) errorcode.getData()).trim());
                String errtext = "未知异常";
                if (iterator.hasNext()) {
                    Element textElement = (Element) iterator.next();
                    if (textElement.attributes() == null || textElement.attributes().size() == 0) {
                        throw new LESBException(errorCode, "errtext不存在");
                    }
                    Attribute errortext = textElement.attribute(0);
                    // If the second element's first attribute is not errtext, the default text
                    // 未知异常 is kept.
                    if ("errtext".equals(errortext.getName())) {
                        errtext = (String) errortext.getData();
                    }
                }
                throw new LESBException(errorCode, errtext);

            }
        }


    }
}
