/*
 * Plugs ServiceProxy into the GBK XML servlet flow: each request that ServiceHttpServlet does not
 * answer itself goes to a new ServiceProxy, and its result becomes the response.
 */
package com.solvovex.lesb.dwlesbservlet;

import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceengine.ServiceProxy;

/**
 * Servlet implementation class ServiceProxyInvokeServiceServlet
 */
public class ServiceProxyInvokeServiceServlet extends ServiceHttpServlet {


    private static final long serialVersionUID = 1L;

    @Override
    protected String executeService(String serviceName, String operationName, String xmlPara) throws LESBException {
        // A fresh proxy is built for every call, so no proxy state is kept between requests.
        ServiceProxy serviceproxy = new ServiceProxy();
        return serviceproxy.invokeService(serviceName, operationName, xmlPara);
    }

}
