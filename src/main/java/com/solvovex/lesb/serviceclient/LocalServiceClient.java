/*
 * Lets an application call bus services with a DataObject and get a DataObject back. Each call
 * serializes the parameters to XML and sends them. The route is ServiceClient (local bus, proxy by
 * registry address, or proxy over HTTPS) or, for an app URL, ClientAdapter. The XML reply is then
 * parsed, and a nonzero _lesb__errcode_ in it becomes a BusinessException carrying
 * _lesb__errcode_text. The remote-ESB methods first resolve the tenant's registry address and
 * protocol, then pick the HTTPS or plain proxy path. A LESBException from the transport is logged
 * and rethrown as BusinessException.
 */
package com.solvovex.lesb.serviceclient;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceengine.ServiceClient;
import com.solvovex.lesb.serviceengine.UddiClient;
import com.solvovex.lesb.util.RecordLog;

import java.util.Date;

import org.apache.log4j.Logger;

public class LocalServiceClient
{
	/**
	 * Shared by every static method to log transport failures before they are rethrown.
	 */
	private static Logger logger = Logger.getLogger(LocalServiceClient.class);
    /**
     * 调用其他服务
     * @param serviceName String
     * @param operationName String
     * @param para DataObject
     * @throws AppException
     * @throws BusinessException
     * @return DataObject
     */
    public static DataObject invokeService(String serviceName,
                                           String operationName,
                                           DataObject para)
        throws AppException, BusinessException
    {
        // Example: a configured timeout of 30 gives a wait of 30000 passed on. The configured
        // value is read and multiplied by 1000 on each call.
        return LocalServiceClient.invokeServiceWithWaitTime(serviceName,
                operationName, para, 1000*ServiceClient.getSERVICE_INVOKE_TIMEOUT());
    }

    public static DataObject invokeServiceOnRemoteESB(String esbid, String serviceName,
                                           String operationName,
                                           DataObject para)
          throws AppException, BusinessException
      {
    	DataObject result=null;
    	// The registry address is looked up before the protocol check. A LESBException from that
    	// check becomes an AppException whose message appends the exception's string form.
    	String uddiaddress = UddiClient.getInstance().getUddiAddressByTenantId(esbid);
    	
    	boolean isHttpsProtocal =false;
        try {
            isHttpsProtocal = UddiClient.getInstance().isHttpsProtocal(esbid);
		} catch (LESBException e) {
	        logger.error("请求服务时出错",e);
			throw new AppException("请求服务时出错"+e);
		}
        if(isHttpsProtocal){
            result = LocalServiceClient.invokeServiceWithWaitTimeByHttps(uddiaddress,
                    serviceName, operationName, para, 1000*ServiceClient.getSERVICE_INVOKE_TIMEOUT());
        } else {
            // Five arguments select the uddiaddress overload below, which goes through the proxy.
            // The four-argument overload calls the local ESB instead.
            result = LocalServiceClient.invokeServiceWithWaitTime(uddiaddress,
                    serviceName, operationName, para, 1000*ServiceClient.getSERVICE_INVOKE_TIMEOUT());
        }
          
          return result;
          
      }
    
    /**
     * Same routing as the overload above, but the caller's waittime is used as is instead of the
     * configured timeout.
     */
    public static DataObject invokeServiceOnRemoteESB(String esbid, String serviceName,
            String operationName,
            DataObject para, long waittime)
        throws AppException, BusinessException
    {
  	DataObject result=null;
  	String uddiaddress = UddiClient.getInstance().getUddiAddressByTenantId(esbid);
  	boolean isHttpsProtocal =false;
    try {
        isHttpsProtocal = UddiClient.getInstance().isHttpsProtocal(esbid);
	} catch (LESBException e) {
        logger.error("请求服务时出错",e);
		throw new AppException("请求服务时出错"+e);
	}
    // HTTPS tenants go to invokeServiceWithWaitTimeByHttps, the rest to the five-argument proxy
    // overload.
    if(isHttpsProtocal){
        result = LocalServiceClient.invokeServiceWithWaitTimeByHttps(uddiaddress,
                serviceName, operationName, para, waittime);
    } else {
        result =   LocalServiceClient.invokeServiceWithWaitTime(uddiaddress,
                serviceName, operationName, para, waittime);
    }
    
    return result;
        
    }
    
    
    /**
     * 调用其他地网服务
     * @param uddiaddress String
     * @param serviceName String
     * @param operationName String
     * @param para DataObject
     * @throws AppException
     * @throws BusinessException
     * @return DataObject
     */
    public static DataObject invokeServiceByUddiAddress(String uddiaddress,
        String serviceName, String operationName,
        DataObject para, long waitTime) throws AppException,
        BusinessException  
    {
    	// Five arguments select the proxy overload, so this call goes to the given registry
    	// address, not the local bus.
    	return LocalServiceClient.invokeServiceWithWaitTime(uddiaddress,serviceName,operationName,para,waitTime);
    }
    
    /**
     * 通过服务注册url调用服务
     * @param appUrl 注册到uddi上注册的url
     * @param serviceName 要调用的服务名
     * @param operationName 要调用的服务中的方法名
     * @param para 服务的输入参数
     * @param waitTime 等待时间
     * @return
     * @throws AppException
     * @throws BusinessException
     */
    public static DataObject invokeServiceByAppUrl(String appUrl, String serviceName, 
    		String operationName, DataObject para, long waitTime) 
    		throws AppException, BusinessException{
    	// Goes through ClientAdapter rather than ServiceClient: UrlPool decides servlet or web
    	// service for appUrl. The target is always the proxy namespace with method invokeService.
    	try
		{
			String xmlPara = XMLUtil.DataObjectToXmlString(para);
			ClientAdapter clientAdapter = new ClientAdapter();
			String xmlResult = clientAdapter.invokeServiceWithWaitTime(appUrl, 
					"http://serviceproxy.solvovex.com", "invokeService", serviceName,operationName,xmlPara, waitTime);
			DataObject rt = XMLUtil.xmlStringToDataObject(xmlResult);
			// A reply without the error code counts as success, since the default is 0. For
			// example, code 3 with no text raises BusinessException with the default text.
			int lesb_errcode = rt.getInt("_lesb__errcode_", 0);
			if (lesb_errcode != 0)
			{
				String errtext = rt.getString("_lesb__errcode_text", "未知异常");
				throw new BusinessException(errtext);
			}
			return rt;

		}
		catch (LESBException e)
		{
			logger.error("请求服务时出错",e);
			// Both branches throw BusinessException with only the message, whatever the exception
			// code.
			if (ExceptionCode.ApplicationError == e.getExceptionCode())
			{
				throw new BusinessException(e.getMessage());
			}
			else
			{
				throw new BusinessException(e.getMessage());
			}
		}
    }

    /**
     * 调用其他服务
     * @param serviceName String
     * @param operationName String
     * @param para DataObject
     * @param waitTime long
     * @throws AppException
     * @throws BusinessException
     * @return DataObject
     */
    public static DataObject invokeServiceWithWaitTime(String serviceName,
        String operationName,
        DataObject para, long waitTime) throws AppException,
        BusinessException
    {
        try
        {
        	// Taken before serialization, so the logged span covers XML conversion, the call and
        	// parsing.
        	Date starttime = new Date();
            String xmlPara = XMLUtil.DataObjectToXmlString(para);
            // With four arguments and no registry address, the call goes to the local bus through
            // ServiceClient.
            String xmlResult = ServiceClient.
                invokeServiceWithWaitTime(serviceName, operationName, 
                		xmlPara, waitTime);
            // Parsing comes before the code check, so the BusinessException text is taken from the
            // reply itself.
            DataObject rt = XMLUtil.xmlStringToDataObject(xmlResult);
            int lesb_errcode = rt.getInt("_lesb__errcode_", 0);
            if (lesb_errcode != 0)
            {
                String errtext = rt.getString("_lesb__errcode_text", "未知异常");
                throw new BusinessException(errtext);
            }
            // Logging runs only after the error code check passes, so calls answered with a
            // nonzero code are thrown before any record is written.
            if (AppInstanceConfig.getInstance().isEsblog()) {
                String jbr = AppInstanceConfig.getInstance().getAppInstanceId(); //用appid当jbr
                // starttime is passed in two argument positions, and the end time is taken after
                // parsing.
                RecordLog.logRecord("seflesb(" + AppInstanceConfig.getInstance().getLesbVersion() + ")服务调用者",
                                    jbr, serviceName, operationName,
                                    xmlPara, xmlResult, jbr, starttime,
                                    starttime, new Date());
            }
            return rt;
        }
        catch (LESBException e)
        {
			logger.error("请求服务时出错",e);
            if (ExceptionCode.ApplicationError == e.getExceptionCode())
            {
                throw new BusinessException(e.getMessage());
            }
            else
            {
                throw new BusinessException(e.getMessage());
            }
        }
    }

    /**
     *
     * @param uddiaddress String
     * @param serviceName String
     * @param operationName String
     * @param para DataObject
     * @param waitTime long
     * @throws AppException
     * @throws BusinessException
     * @return DataObject
     */
    public static DataObject invokeServiceWithWaitTime(String uddiaddress,
        String serviceName, String operationName, DataObject para,
        long waitTime) throws AppException, BusinessException
    {
        try
        {
            String xmlPara = XMLUtil.DataObjectToXmlString(para);
            // Sends through the proxy at uddiaddress. Unlike the four-argument overload, this one
            // writes no RecordLog entry.
            String xmlResult = ServiceClient.
                invokeServiceWithWaitTimeByProxy(uddiaddress, serviceName, operationName,
                                                 xmlPara, waitTime);
            DataObject rt = XMLUtil.xmlStringToDataObject(xmlResult);
            int lesb_errcode = rt.getInt("_lesb__errcode_", 0);
            if (lesb_errcode != 0)
            {
                String errtext = rt.getString("_lesb__errcode_text", "未知异常");
                throw new BusinessException(errtext);
            }
            return rt;
        }
        catch (LESBException e)
        {
			logger.error("请求服务时出错",e);
            if (ExceptionCode.ApplicationError == e.getExceptionCode())
            {
                throw new BusinessException(e.getMessage());
            }
            else
            {
                throw new BusinessException(e.getMessage());
            }
        }
    }


    
    /**
     *
     * @param uddiaddress String
     * @param serviceName String
     * @param operationName String
     * @param para DataObject
     * @param waitTime long
     * @throws AppException
     * @throws BusinessException
     * @return DataObject
     */
    public static DataObject invokeServiceWithWaitTimeByHttps(String uddiaddress,
        String serviceName, String operationName, DataObject para,
        long waitTime) throws AppException, BusinessException
    {
        try
        {
            String xmlPara = XMLUtil.DataObjectToXmlString(para);
            // Same as the proxy overload but over HTTPS, and it also writes no log record.
            String xmlResult = ServiceClient.
                invokeServiceWithWaitTimeByProxyByHttps(uddiaddress, serviceName, operationName,
                                                 xmlPara, waitTime);
            // The HTTPS reply is checked the same way, so a nonzero code raises BusinessException
            // before anything is returned.
            DataObject rt = XMLUtil.xmlStringToDataObject(xmlResult);
            int lesb_errcode = rt.getInt("_lesb__errcode_", 0);
            if (lesb_errcode != 0)
            {
                String errtext = rt.getString("_lesb__errcode_text", "未知异常");
                throw new BusinessException(errtext);
            }
            return rt;
        }
        catch (LESBException e)
        {
			logger.error("请求服务时出错",e);
            if (ExceptionCode.ApplicationError == e.getExceptionCode())
            {
                throw new BusinessException(e.getMessage());
            }
            else
            {
                throw new BusinessException(e.getMessage());
            }
        }
    }
}
