/*
 * Sends one service call to a platform URL as a GBK form post and returns the reply body as text.
 * One shared instance comes from getInstance. setDwPspServerUrl and setLicenseKey must be called
 * first, since invokeService reads both fields on each call. Each call creates and closes its own
 * HTTP client, so those two fields are the only state calls share.
 */
package com.solvovex.lesb.dwpspproxy;

import com.solvovex.lesb.exception.LESBException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 公共服务平台代理客户端。服务调用带授权码以表单（GBK）字段licenseKey、serviceName、operationName、
 * xmlPara发送到给定的平台地址；HTTP 200时返回应答正文，其他状态按平台拒绝处理，抛出带应答文本的LESBException。
 */
public class DwPspProxy
{
	private static Logger logger = Logger.getLogger(DwPspProxy.class);

	private static DwPspProxy dwPspProxy = new DwPspProxy();

	private String dwPspServerUrl;

	private String licenseKey;

	private DwPspProxy()
	{
	}

	public static DwPspProxy getInstance()
	{
		return dwPspProxy;
	}

	public void setDwPspServerUrl(String dwPspServerUrl)
	{
		this.dwPspServerUrl = dwPspServerUrl;
	}

	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}

	public String invokeService(String serviceName, String operationName, String xmlPara, long waitTime) throws LESBException
	{
		String url = dwPspServerUrl;
		// An unset or empty URL fails before any client exists, so the finally block below is
		// never reached with nothing to close.
		if (url == null || "".equals(url))
			throw new LESBException(-1, "没有设置公共服务平台代理地址");
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httppost = new HttpPost(url);
		try
		{
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			// A null license key or xmlPara is sent as an empty field, not left out. serviceName
			// and operationName go as given.
			nvps.add(new BasicNameValuePair("licenseKey", licenseKey == null ? "" : licenseKey));
			nvps.add(new BasicNameValuePair("serviceName", serviceName));
			nvps.add(new BasicNameValuePair("operationName", operationName));
			nvps.add(new BasicNameValuePair("xmlPara", xmlPara == null ? "" : xmlPara));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "GBK"));
			// waitTime, in milliseconds and narrowed to int, bounds both the connect and each
			// socket read.
			httppost.setConfig(RequestConfig.custom().setConnectTimeout((int) waitTime).setSocketTimeout((int) waitTime).build());
			CloseableHttpResponse response = httpclient.execute(httppost);
			try
			{
				int status = response.getStatusLine().getStatusCode();
				// The body is read before the status is checked, so a rejection can carry the
				// platform's own text. A response with no entity reads as "".
				String result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "GBK");
				if (status != 200)
					throw new LESBException(-1, "公共服务平台代理【" + url + "】拒绝调用服务【" + serviceName + "." + operationName + "】(HTTP " + status + ")：" + result);
				return result;
			}
			finally
			{
				response.close();
			}
		}
		catch (LESBException e)
		{
			// Rethrown unchanged, so the HTTP rejection built above is not wrapped a second time
			// by the generic catch below.
			throw e;
		}
		catch (Exception e)
		{
			logger.error("通过公共服务平台代理【" + url + "】调用服务【" + serviceName + "】操作名【" + operationName + "】出现异常", e);
			throw new LESBException(-1, "通过公共服务平台代理【" + url + "】调用服务出现异常：" + e.getMessage(), e);
		}
		finally
		{
			try
			{
				// The client is closed on every path. A failure here is only logged, so it cannot
				// replace the result or an exception already being thrown.
				httpclient.close();
			}
			catch (Exception e)
			{
				logger.error("释放公共服务平台代理连接时出现异常。", e);
			}
		}
	}
}
