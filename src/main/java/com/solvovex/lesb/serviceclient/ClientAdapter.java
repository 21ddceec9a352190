/*
 * Turns a logical service address plus method into a remote call and returns the raw XML reply.
 * Four of the methods ask UrlPool for the transport type and the real URL, keyed by serviceUrl and
 * serviceMethod. They then call either ServletClient or WebServiceClient, with the arguments
 * packed for that transport, and any other type throws LESBException. The HTTPS method skips
 * UrlPool and derives the servlet URL from the service URL by text replacement. Client objects are
 * created per call, and this class keeps no fields between calls.
 */
package com.solvovex.lesb.serviceclient;

import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.util.ServletClient;
import com.solvovex.lesb.util.UrlPool;
import com.solvovex.lesb.util.WebServiceClient;

public class ClientAdapter
{
    /**
     * 获取url连接
     * @param serviceUrl String
     * @param serviceNS String
     * @param serviceMethod String
     * @param serviceName String
     * @throws LESBException
     * @return String
     */
    public String getServiceUrl(String serviceUrl,
                                String serviceNS,
                                String serviceMethod,
                                String serviceName) throws
            LESBException
    {
        String xmlResult = null;
        UrlPool urlpool = UrlPool.getInstance();
        String invokeType = null;
        // The type and the real URL come from two separate lookups with the same key. A type that
        // is neither known string, null included, ends in the exception below with that type in
        // its message.
        invokeType = urlpool.getInvokeType(serviceUrl, serviceMethod);

        String realServiceUrl = urlpool.getRealUrl(serviceUrl, serviceMethod);
        if ("dwlesbservlet".equals(invokeType)) //使用dwlesbservlet的调用方式
        {
            ServletClient servletClient = new ServletClient();
            // Only serviceName goes to the servlet. Operation and parameter XML are sent as empty
            // strings, with a fixed 60000 wait instead of a caller-supplied one.
            xmlResult = servletClient.invokeService(realServiceUrl,
                                                    serviceName, "", "", 60000);

        }
        else if ("webservice".equals(invokeType))
        {
            //采用webservice的调用方式
            WebServiceClient webserviceclient = new WebServiceClient();
            // For a web service call the array elements become the remote method's arguments in
            // order, here just the service name.
            Object[] paras = {serviceName};
            xmlResult = webserviceclient.invokeWebService(realServiceUrl,
                    serviceNS, serviceMethod, paras, 60000);
        }
        else
        {
            throw new LESBException("getServiceUrl无效的服务调用方式：" + invokeType);
        }
        return xmlResult;
    }

    /**
     * Same dispatch as getServiceUrl, but it forwards operationName and xmlPara and uses the
     * caller's waitTime. LocalServiceClient.invokeServiceByAppUrl calls it with the proxy
     * namespace and method invokeService.
     */
    public String invokeServiceWithWaitTime(String serviceUrl,
                                String serviceNS,
                                String serviceMethod,
                                String serviceName,
                                String operationName,
                                String xmlPara,
                                long waitTime
                                ) throws
                                LESBException
        {
            String xmlResult = null;
            UrlPool urlpool = UrlPool.getInstance();
            String invokeType = null;
            invokeType = urlpool.getInvokeType(serviceUrl, serviceMethod);

            String realServiceUrl = urlpool.getRealUrl(serviceUrl, serviceMethod);
            if ("dwlesbservlet".equals(invokeType)) //使用dwlesbservlet的调用方式
            {
                ServletClient servletClient = new ServletClient();
                xmlResult = servletClient.invokeService(realServiceUrl,
                                                        serviceName, operationName, xmlPara, waitTime);

            }
            else if ("webservice".equals(invokeType)) //使用webservice的调用方式
            {
            	WebServiceClient webserviceclient = new WebServiceClient();
          	    // Order matters here: the remote method receives service name, operation name and
          	    // parameter XML as its first, second and third arguments.
          	    Object[] paras={serviceName, operationName, xmlPara};
                xmlResult = webserviceclient.invokeWebService(realServiceUrl,
                                                              serviceNS, serviceMethod, paras,
                                                              waitTime);
            }
            else
            {
                throw new LESBException("invokeServiceWithWaitTime无效的服务调用方式：" + invokeType);
            }
            return xmlResult;
        }


        /**
         * Like invokeServiceWithWaitTime, but with the proxy namespace and proxy method appended
         * as fourth and fifth web service arguments.
         */
        public String serviceProxyWithWaitTime(String serviceUrl,
                                    String serviceNS,
                                    String serviceMethod,
                                    String serviceName,
                                    String operationName,
                                    String xmlPara,
                                    String serviceProxyNameSpace,
                                    String serviceProxyMethod,
                                    long waitTime) throws
                                    LESBException
            {
                String xmlResult = null;
                UrlPool urlpool = UrlPool.getInstance();
                String invokeType = null;
                invokeType = urlpool.getInvokeType(serviceUrl, serviceMethod);

                String realServiceUrl = urlpool.getRealUrl(serviceUrl, serviceMethod);
                if ("dwlesbservlet".equals(invokeType)) //使用dwlesbservlet的调用方式
                {
                    ServletClient servletClient = new ServletClient();
                    // The servlet branch does not forward serviceProxyNameSpace or
                    // serviceProxyMethod. Only the web service call below carries them.
                    xmlResult = servletClient.invokeService(realServiceUrl,
                                                            serviceName, operationName, xmlPara, waitTime);

                }
                else if ("webservice".equals(invokeType)) //使用webservice的调用方式
                {
                	WebServiceClient webserviceclient = new WebServiceClient();
                    Object[] paras={serviceName, operationName, xmlPara,serviceProxyNameSpace,serviceProxyMethod};
                    xmlResult = webserviceclient.invokeWebService(realServiceUrl,
                                                                  serviceNS, serviceMethod, paras,
                                                                  waitTime);
                }
                else
                {
                    throw new LESBException("serviceProxyWithWaitTime无效的服务调用方式：" + invokeType);
                }
                return xmlResult;
            }

    
    /**
     * Reaches the servlet over HTTPS without consulting UrlPool, so the transport is always
     * ServletClient and serviceNS is not passed on.
     */
    public String serviceProxyWithWaitTimeByHttps(String serviceUrl,
                                String serviceNS,
                                String serviceMethod,
                                String serviceName,
                                String operationName,
                                String xmlPara,
                                String serviceProxyNameSpace,
                                String serviceProxyMethod,
                                long waitTime) throws LESBException
        {
            String xmlResult = null;

            String keyurl=serviceUrl+"/"+serviceMethod;
            // Example: serviceUrl host/esb/services/X with method m gives
            // host/esb/dwlesbservlet/X/m. Every /services/ segment is replaced, and a URL without
            // one is used unchanged.
            String realServiceUrl = keyurl.replace("/services/","/dwlesbservlet/");

            ServletClient servletClient = new ServletClient();
            try {
				xmlResult = servletClient.invokeServiceByHttps(realServiceUrl,
						serviceName, operationName, xmlPara, waitTime);
            } catch (Exception e) {
            	// Any failure, a LESBException from the client included, is rewrapped as a
            	// LESBException with the same message and the original as cause.
            	throw new LESBException(e.getMessage(),e);
			}


            return xmlResult;
        }
    /**
     *
     * @param serviceUrl
     * @param serviceNS
     * @param serviceMethod
     * @param xmlPara
     * @return
     * @throws LESBException
     */
    public String getTargetAppsByType(String serviceUrl,
			String serviceNS,
			String serviceMethod,
			String xmlPara) throws
                LESBException {
        String xmlResult = null;
        UrlPool urlpool = UrlPool.getInstance();
        String invokeType = null;
        // MSGClient.sendMsgByType calls this to ask the registry which apps take a message type.
        // xmlPara carries that type and the source app.
        invokeType = urlpool.getInvokeType(serviceUrl, serviceMethod);

        String realServiceUrl = urlpool.getRealUrl(serviceUrl, serviceMethod);
        if ("dwlesbservlet".equals(invokeType)) //使用dwlesbservlet的调用方式
        {
        	ServletClient servletClient= new ServletClient();
        	// The servlet client has its own getTargetAppsByType call, so this path sends xmlPara
        	// without a service or operation name. Both paths wait 60000.
        	xmlResult = servletClient.getTargetAppsByType(realServiceUrl,xmlPara, 60000);

        } else if ("webservice".equals(invokeType)) {
            //采用webservice的调用方式
            WebServiceClient webserviceclient = new WebServiceClient();
            Object[] paras = {xmlPara};
            xmlResult = webserviceclient.invokeWebService(realServiceUrl,
                    serviceNS, serviceMethod, paras,60000);
        } else {
            throw new LESBException("getTargetAppsByType无效的服务调用方式：" + invokeType);
        }
        return xmlResult;
    }
}
