/*
 * Sends form-encoded POST requests, with the body encoded in GBK, to a remote bus endpoint and
 * returns the response body decoded as GBK text. Each method builds its own client and sets both
 * the connect and socket timeouts from waitTime. It then executes the request, reads the entity,
 * and in finally releases the entity, response, post and client in that order. invokeService and
 * getTargetAppsByType use a default client and send only the non-empty fields.
 * invokeServiceByHttps builds a TLS client from the SSLContext that HTTPSSSLManager returns for
 * the url, and it always sends all three fields. Failures are logged and rethrown wrapped, and
 * debug timestamps are logged only when AppInstanceConfig's esbdebug flag is set.
 */
package com.solvovex.lesb.util;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.LESBException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 该类用于Servlet方式调用
 */
public class ServletClient
{
	// 日志
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * 调用服务
	 * 
	 * @param url
	 *            :调用地址
	 * @param serviceName
	 *            :服务名称
	 * @param operationName
	 *            :操作名称
	 * @param xmlPara
	 *            :调用参数
	 * @param waitTime
	 *            :最大等待时间
	 * @return
	 * @throws LESBException
	 *             :请求异常
	 */
	public String invokeService(String url, String serviceName, String operationName, String xmlPara, long waitTime) throws LESBException
	{
		// Stays "" when the response carries no entity, so callers cannot tell an empty body from
		// a missing one.
		String result = "";

		// These are declared outside the try so that finally can release whichever of them were
		// created before a failure.
		CloseableHttpClient httpclient = null;
		// The post is built outside the try, so a malformed url throws straight out of the method
		// instead of being wrapped in LESBException.
		HttpPost httppost = new HttpPost(url);
		CloseableHttpResponse response = null;
		HttpEntity entity = null;
		//添加调试时间
		if(AppInstanceConfig.getInstance().isEsbdebug())
		{
			long endlongtime =System.currentTimeMillis();
			logger.info("进入Servlet调用，服务地址："+url);
			logger.info("进入Servlet调用，服务【"+serviceName+"】操作名【"+operationName+"】,时间为："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endlongtime));
		}
		try
		{
			httpclient = HttpClients.createDefault();

			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			// operationName and xmlPara are sent only when serviceName is non-empty. For example,
			// serviceName "" with a non-empty xmlPara posts an empty form.
			if (serviceName != null && !"".equals(serviceName))
			{
				nvps.add(new BasicNameValuePair("serviceName", serviceName));
				if (operationName != null && !"".equals(operationName))
					nvps.add(new BasicNameValuePair("operationName", operationName));
				if (xmlPara != null && !"".equals(xmlPara))
					nvps.add(new BasicNameValuePair("xmlPara", xmlPara));
			}
			// The server side must decode the form as GBK, because the same charset is used here
			// and when reading the reply.
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "GBK"));

			// waitTime is in milliseconds and is cast to int. Unlike the HTTPS method there is no
			// default here: 0 means no timeout in HttpClient, and a negative value falls back to
			// the system default.
			RequestConfig rconfig = RequestConfig.custom().setConnectTimeout((int) waitTime).setSocketTimeout((int) waitTime).build();
			httppost.setConfig(rconfig);
			//添加调试时间
			if(AppInstanceConfig.getInstance().isEsbdebug())
				logger.info("进入Servlet调用，创建客户端:"+httpclient);
			
			response = httpclient.execute(httppost);
			entity = response.getEntity();
			// toString reads the whole body, so the consume call in finally then has nothing left
			// to drain on success.
			if (entity != null)
				result = EntityUtils.toString(entity, "GBK");
		}
		catch (Exception e)
		{
			// A failure for the service name "TestDwlesbServlet" is logged at info level with only
			// the message, and any other name is logged as an error with the stack trace. Both
			// cases are still rethrown.
			if (!"TestDwlesbServlet".equals(serviceName))
				logger.error("invokeService执行rest方式调用服务【" + serviceName + "】操作名【" + operationName + "】地址为【" + url + "】", e);
			else
				logger.info("测试使用rest服务调用服务【" + serviceName + "】操作名【" + operationName + "】地址为【" + url + "】不通，修改为webservice方式调用总线, 地址为："
						+ url + ", 提示信息：" + e.getMessage());
			throw new LESBException(e);
		}
		finally
		{
			// Each release step has its own try, so an exception while releasing one resource is
			// logged and does not skip the later steps.
			try
			{
				if (entity != null)
					EntityUtils.consume(entity);
			}
			catch (Exception e)
			{
				logger.error("invokeService释放entity连接时出现异常。", e);
			}
			try
			{
				if (response != null)
					response.close();
			}
			catch (Exception e)
			{
				logger.error("invokeService释放response连接时出现异常。", e);
			}
			try
			{
				if (httppost != null)
					httppost.releaseConnection();
			}
			catch (Exception e)
			{
				logger.error("invokeService释放httppost连接时出现异常。", e);
			}
			try
			{
				if (httpclient != null)
					httpclient.close();
			}
			catch (Exception e)
			{
				logger.error("invokeService释放httpclient连接时出现异常。", e);
			}
		}
		//添加调试时间
		if(AppInstanceConfig.getInstance().isEsbdebug())
		{
			// This runs after finally and only when no exception was thrown, so only successful
			// calls log their full returned body.
			long endlongtime =System.currentTimeMillis();
			logger.info("进入Servlet调用，服务【"+serviceName+"】操作名【"+operationName+"】返回值【"+result+"】,完成时间为："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endlongtime));
		}
		
		return result;
	}
	
	/**
	 * 按类型获取目标应用
	 * 
	 * @param url
	 *            :调用地址
	 * @param xmlPara
	 *            :调用参数
	 * @param waitTime
	 *            :最大等待时间
	 * @return
	 * @throws LESBException
	 *             :请求异常
	 */
	public String getTargetAppsByType(String url, String xmlPara, long waitTime) throws LESBException
	{
		String result = "";
		
		CloseableHttpClient httpclient = null; 
		HttpPost httppost = new HttpPost(url);
		CloseableHttpResponse response = null;
		HttpEntity entity = null;
		
		try
		{
			httpclient = HttpClients.createDefault();
			
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			
			// Only xmlPara is sent, so a null or empty xmlPara posts an empty form. This method
			// does no debug timing.
			if (xmlPara != null && !"".equals(xmlPara))
				nvps.add(new BasicNameValuePair("xmlPara", xmlPara));
			
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "GBK"));

			RequestConfig rconfig = RequestConfig.custom().setConnectTimeout((int) waitTime).setSocketTimeout((int) waitTime).build();
			httppost.setConfig(rconfig);
			
			response = httpclient.execute(httppost);
			entity = response.getEntity();
			if (entity != null)
				result = EntityUtils.toString(entity, "GBK");
		}
		catch (Exception e)
		{
			// The failure is logged with the url and rethrown as LESBException wrapping the cause.
			logger.error("getTargetAppsByType执行POST方式调用服务，地址为【" + url + "】", e);
			throw new LESBException(e);
		}
		finally
		{
			try
			{
				if (entity != null)
					EntityUtils.consume(entity);
			}
			catch (Exception e)
			{
				logger.error("getTargetAppsByType释放entity连接时出现异常。", e);
			}
			try
			{
				if (response != null)
					response.close();
			}
			catch (Exception e)
			{
				logger.error("getTargetAppsByType释放response连接时出现异常。", e);
			}
			try
			{
				if (httppost != null)
					httppost.releaseConnection();
			}
			catch (Exception e)
			{
				logger.error("getTargetAppsByType释放httppost连接时出现异常。", e);
			}
			try
			{
				if (httpclient != null)
					httpclient.close();
			}
			catch (Exception e)
			{
				logger.error("getTargetAppsByType释放httpclient连接时出现异常。", e);
			}
		}
		
		return result;
	}
	
	/**
	 * 调用服务(https)
	 * 
	 * @param url
	 *            :调用地址
	 * @param serviceName
	 *            :服务名称
	 * @param operationName
	 *            :操作名称
	 * @param xmlPara
	 *            :调用参数
	 * @param waitTime
	 *            :最大等待时间，不大于0时按60秒处理
	 * @return
	 */
	public String invokeServiceByHttps(String url, String serviceName,String operationName, String xmlPara, long waitTime) throws Exception
	{
		//添加调试时间
		if(AppInstanceConfig.getInstance().isEsbdebug())
		{	
			long endlongtime =System.currentTimeMillis();
			logger.info("进入Servlet,https调用，服务地址："+url);
			logger.info("进入Servlet,https调用，服务【"+serviceName+"】操作名【"+operationName+"】,时间为："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endlongtime));
		}
		
		// A non-positive waitTime is replaced, so 0 or -5 becomes 60000 ms, while a positive value
		// such as 5000 is kept.
		if (waitTime <= 0)
			waitTime = 60 * 1000;
		
		String result = "";
		String encodeXmlPara = "";

		CloseableHttpClient httpclient = null; //创建客户端

		HttpPost httppost = new HttpPost(url);
		CloseableHttpResponse response = null;
		HttpEntity entity = null;
		try{
			// 校验证书中的主机名（SAN或CN）与请求主机名一致
			HostnameVerifier hnv = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
	        
	        //调用HTTPSSSLManager类加载证书和设置SSL连接
	        HTTPSSSLManager hmanager=new HTTPSSSLManager();
	        
	        // A fresh SSLContext is obtained per call for this url, and it is combined with the
	        // default hostname verifier on the next line.
	        SSLContext sslContext=hmanager.getSSLContext(url);
	        
	        SSLConnectionSocketFactory sslsf= new SSLConnectionSocketFactory(sslContext, hnv);
	        
	        //建立客户端连接
	        httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
	 
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			
			// Unlike invokeService, the fields are added even when they are null or empty.
			nvps.add(new BasicNameValuePair("serviceName", serviceName));
			nvps.add(new BasicNameValuePair("operationName", operationName));
			nvps.add(new BasicNameValuePair("xmlPara", xmlPara));

			httppost.setEntity(new UrlEncodedFormEntity(nvps, "GBK"));

			// An explicit Content-type header takes precedence over the one the form entity would
			// supply, so the request declares no charset even though the body is GBK.
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			httppost.setHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			RequestConfig rconfig = RequestConfig.custom().setConnectTimeout((int) waitTime).setSocketTimeout((int) waitTime).build();
			httppost.setConfig(rconfig);

			response = httpclient.execute(httppost);			
			entity = response.getEntity();

			if (entity != null)
				result = EntityUtils.toString(entity, "GBK");
		}
		catch (Exception e){
			String errmsg = "执行POST方式调用服务【"+ serviceName + "】操作名【"+operationName+"】地址为【" + url + "】参数加密【" + encodeXmlPara+ "】";
			logger.error(errmsg, e);
			// Rethrown as a plain Exception whose message adds the cause's message to the logged
			// context.
			throw new Exception(errmsg+",错误："+e.getMessage(),e);
		}
		finally{
			// The entity is drained in its own try, so a failure there still closes the rest.
			try{
				if (entity != null)
					EntityUtils.consume(entity);
			}
			catch (Exception e){
				logger.error("执行POST方式调用服务,释放entity连接时出现异常。", e);
			}
			try{
				if (response != null)
					response.close();
				if (httppost != null)
					httppost.releaseConnection();
				if (httpclient != null)
					httpclient.close();
			}
			catch (Exception e){
				logger.error("执行POST方式调用服务,释放post连接时出现异常。", e);
			}
			//添加调试时间
			if(AppInstanceConfig.getInstance().isEsbdebug())
			{	
				long endlongtime =System.currentTimeMillis();
				logger.info("进入Servlet,https调用，服务【"+serviceName+"】操作名【"+operationName+"】,完成时间为："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endlongtime));
			}
		}
		return result;
	
	}

}
