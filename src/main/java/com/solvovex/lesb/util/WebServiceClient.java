/*
 * Makes one blocking Axis2 RPC call and returns its first return value when it is a String, or
 * null otherwise. Debug logging, the timeout settings and HTTP client reuse are read from the
 * AppInstanceConfig singleton on each call. Each call builds its own RPCServiceClient and releases
 * its transport in finally, so no client state carries over between calls. An AxisFault is turned
 * into a LESBException whose code is chosen from the fault's cause or message.
 */
package com.solvovex.lesb.util;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.LESBException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.log4j.Logger;

/**
 * @Description WebService调用客户端
 */
public class WebServiceClient{
	private Logger logger =Logger.getLogger(this.getClass());
	/**
	 * @Description 调用Web Service
	 * @param serviceUrl EndpointReference url
	 * @param serviceNS targetNamespace
	 * @param serviceMethod 调用的方法名称
	 * @param args 方法的参数
	 * @param waitTime 超时设置
	 * @return 
	 * @throws LESBException
	 */
	public String invokeWebService(String serviceUrl,String serviceNS,String serviceMethod,Object[] args, long waitTime) throws LESBException{
		// This block only logs; it does not change the call.
		if(AppInstanceConfig.getInstance().isEsbdebug()){
			Long endlongtime = System.currentTimeMillis();
			logger.info("进入webservice调用，服务地址："+serviceUrl);
			// With three args, args[0] and args[1] are logged as service and operation. With any
			// other length but none, only args[0] is logged.
			if(args.length == 3){
				//共通处理调用
				logger.info("进入webservice调用，服务【"+args[0]+"】操作名【"+args[1]+"】,时间为："+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(endlongtime));
			}else if(args.length > 0){
				//具体服务调用
				logger.info("进入webservice调用，服务【"+args[0]+"】时间为："+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(endlongtime));
			}
		}
		RPCServiceClient serviceClient = null;
		EndpointReference targetEPR = null;
		QName qName = null;
		// Only AxisFault is caught below; any other exception from this block propagates unchanged
		// after finally runs.
		try {
			serviceClient = new RPCServiceClient();
			Options options = serviceClient.getOptions();
			// 设置超时时间
			options.setTimeOutInMilliSeconds(waitTime);
			// 读取超时的时间
			options.setProperty("SO_TIMEOUT", new Integer((int)waitTime));
			// When this is off, the property is not set and Axis2 uses its default connection
			// handling.
			if(AppInstanceConfig.getInstance().isNetReuseHttpClient()){
			    /**
                  * 设置当前调用是否使用缓存的http连接
                  */
			    options.setProperty("REUSE_HTTP_CLIENT",Boolean.TRUE);
			}
			targetEPR = new EndpointReference(serviceUrl);
			options.setTo(targetEPR);
			qName = new QName(serviceNS, serviceMethod);
			// A single String return type is requested, so only result[0] is examined.
			Class[] returnTypes = new Class[]{String.class}; 
			Object[] result = serviceClient.invokeBlocking(qName, args, returnTypes);
			if(result[0] instanceof String){
				return (String)result[0];
			}else{
				return null;
			}
		} catch (AxisFault e) {
			Throwable e2 = e.getCause();
			// Codes are chosen in order: -801 for a ConnectException cause, -802 for a
			// SocketTimeoutException cause, -803 for the message match, and -899 for anything
			// else; a matching cause wins over the message test.
			if(e2 instanceof ConnectException){
				throw new LESBException(-801,"与服务器端【"+serviceUrl+"】连接出现异常,详细信息:"+e.getMessage(),e);
			}
			if(e2 instanceof SocketTimeoutException){
				throw new LESBException(-802,"服务器端【"+serviceUrl+"】连接超时,请检查业务系统和服务系统之间的连接是否正常,详细信息:"+e.getMessage(),e);
			}
			if(e.getMessage() != null && e.getMessage().contains("Unexpected character 'E' (code 69) in prolog")){
				throw new LESBException(-803, "调用webservice【"+serviceUrl+"】出现WstxUnexpectedCharException异常："+e.getMessage(), e);
			}
			throw new LESBException(-899,"调用webservice【"+serviceUrl+"】出现异常："+e.getMessage(),e);
		}finally{
			// cleanupTransport and cleanup each sit in their own try, so a failure in the first
			// still lets the second run, and neither replaces the call's result or exception.
			if(serviceClient != null){
				try {
                    serviceClient.cleanupTransport();
                } catch (Exception e1) {
                    logger.warn("断开RPCServiceClient连接出现异常cleanupTransport，详细信息："+e1.getMessage(), e1);
                }
				try {
				    // cleanupTransport之后再释放一次cleanup
                    serviceClient.cleanup();
                } catch (Exception e1) {
                    logger.warn("断开RPCServiceClient连接出现异常cleanup，详细信息："+e1.getMessage(), e1);
                }
			}
			serviceClient = null;
			targetEPR = null;
			qName = null;
		}
	}
}
