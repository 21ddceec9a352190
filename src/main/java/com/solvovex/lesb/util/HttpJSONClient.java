/*
 * Calls a remote JSON service over HTTP POST for a caller that works in XML. invokeRestService
 * wraps the XML argument in a JSON envelope through ParaAnalytic.analyticInput, tagged with a
 * version marker and this host's IPv4 address. It posts the envelope with a new client per call
 * and converts the JSON reply back to XML through ParaAnalytic.analyticOutput. Every failure
 * reaches the caller as an LESBException with code -1. The entity, response, request and client
 * are released in a finally block whether the call succeeds or not.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.exception.AppException;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.LESBException;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class HttpJSONClient {

	private Logger logger=Logger.getLogger(getClass());
	
	/**
	 * Falls back to the literal "localhost" when the host address cannot be resolved, so the
	 * envelope can still be built.
	 */
	private String getLocalHostAddress(){
		String ip="localhost";
		try {
			ip=Inet4Address.getLocalHost().getHostAddress(); 
		} catch (UnknownHostException e) {
			this.logger.error("获取本地IP地址",e);
		} 
		return ip;
	}
	/**
	 * 
	 * @param url  调用服务地址
	 * @param serviceName  服务名
	 * @param operationName  操作名
	 * @param xmlPara  入参
	 * @param waitTime 超时时间
	 * @return 服务返回值
	 */
	public String invokeRestService(String url,String serviceName,String operationName,String xmlPara,long waitTime) throws LESBException{
		String jsonPara="{}";
		try {
			// The value is the fixed marker V1.0, a pipe, then the address from
			// getLocalHostAddress.
			String safeinfo="V1.0|"+getLocalHostAddress();
			jsonPara=ParaAnalytic.analyticInput(serviceName, operationName,xmlPara,safeinfo);
			
		} catch (JSONException e1) {
			throw new LESBException(-1,"json入参转换JSONException：" + e1.getMessage());
		} catch (AppException e1) {
			throw new LESBException(-1,"json入参转换AppException：" + e1.getMessage());
		}
		CloseableHttpResponse response = null;
		HttpEntity entity = null;
		String result = "";
		CloseableHttpClient httpclient = null;
		HttpPost httppost = new HttpPost(url);
		RequestConfig rconfig;
		if(AppInstanceConfig.getInstance().isEsbdebug()){
			// Despite the variable name, this is the time of entry, logged before the request is
			// sent.
			long endlongtime = System.currentTimeMillis();
			logger.info("进入HTTP json 调用，服务地址："+url);
			logger.info("进入HTTP json 调用，服务【"+serviceName+"】操作名【"+operationName+"】,时间为："+
					(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(endlongtime));
		}
		try {
			httpclient = HttpClients.createDefault();  
			StringEntity jsonStringEntity = new StringEntity(jsonPara,"UTF-8");  
			httppost.setHeader("Content-Type","application/json");

			httppost.setHeader("accept","application/json");

            httppost.setEntity(jsonStringEntity);
			
            // RequestConfig takes milliseconds, so 30000 allows 30 seconds to connect and 30
            // seconds of socket inactivity. The long is narrowed to int, so values above
            // Integer.MAX_VALUE wrap.
            rconfig = RequestConfig.custom()      
	        	       .setConnectTimeout((int)waitTime)      
	        	      .setSocketTimeout((int)waitTime).build();  
            httppost.setConfig(rconfig);
            if(AppInstanceConfig.getInstance().isEsbdebug()){
            	logger.info("进入HTTP json 调用，创建客户端:"+httpclient);
            }
			response = httpclient.execute(httppost);
			entity = response.getEntity();

			// A response with no entity leaves result as the empty string with no conversion. A
			// body that is present but empty is an error.
			if (entity != null) {
				result = EntityUtils.toString(entity,"UTF-8");
				if (result == null || "".equals(result)) {
					throw new LESBException(-1,"访问服务时请求结果为空");
				}
				result = ParaAnalytic.analyticOutput(result);
			}
		} catch (Exception e) {
			logger.error("invokeService执行POST方式调用服务【" + serviceName + "】操作名【"
					+ operationName + "】地址为【" + url + "】", e);
			// The empty-body LESBException is also caught here and rewrapped, keeping only its
			// message.
			throw new LESBException(-1,e.getMessage());
		} finally {
			// Each release step has its own try, so one failure is logged and the remaining
			// resources are still closed.
			try {
				if (entity != null) {
					EntityUtils.consume(entity);
				}
			} catch (Exception e2) {
				logger.error("invokeService释放entity连接时出现异常。", e2);
			}
			try {
				if (response != null) {
					response.close();
				}
			} catch (Exception e2) {
				logger.error("invokeService释放response连接时出现异常。", e2);
			}
			try {
				if (httppost != null) {
					httppost.releaseConnection();
				}
			} catch (Exception e2) {
				logger.error("invokeService释放httppost连接时出现异常。", e2);
			}
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (Exception e2) {
				logger.error("invokeService释放httpclient连接时出现异常。", e2);
			}
		}
		
		if(AppInstanceConfig.getInstance().isEsbdebug()){
			long endlongtime = System.currentTimeMillis();
			logger.info("进入HTTP json 调用，服务【"+serviceName+"】操作名【"+operationName+"】返回值【"+result+"】,完成时间为："+
					(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(endlongtime));
		}
		return result;
	}
}
