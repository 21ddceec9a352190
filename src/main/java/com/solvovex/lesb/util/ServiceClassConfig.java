/*
 * Loads a mapping from service and operation names to handler class names out of
 * ServiceConfig.xml, held in a lazily created singleton. The constructor runs loadData, which
 * reads the file from a path under the working directory or else from the classpath root. It fills
 * the map only when the root element says enable="true" and has child elements. getEnable reports
 * whether that happened, and getServiceClass looks up a class name by the joined key.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.common.GlobalNames;
import com.solvovex.lesb.exception.LESBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ServiceClassConfig {
	private static ServiceClassConfig config=null;
	private boolean enable=false;
	private Map<String,String> serviceMap=new HashMap<String,String>();
	private Logger logger=Logger.getLogger(getClass());
	private ServiceClassConfig() throws LESBException{
		loadData();
	}
	/**
	 * Synchronized, so concurrent first calls create and load only one instance.
	 */
	public static synchronized ServiceClassConfig getInstance() throws LESBException{
		if(config==null)
			config=new ServiceClassConfig();
		return config;
	}
	/**
	 * Public and callable again. A repeat call adds to the existing map without clearing it and
	 * never sets enable back to false.
	 */
	public void loadData() throws LESBException{
			String path = "dwconf"+GlobalNames.WEB_APP+ "/ServiceConfig.xml";
			InputStream in = null;
			SAXReader reader = new SAXReader();
			Document document = null;
			List<Element> services;
			
			try
			{
				// The relative path resolves against the process working directory. When no file
				// is there the classpath copy is used, and when neither exists loading stops with
				// the mapping disabled.
				boolean configInWarFlag = new File(path).exists();
				if (!configInWarFlag)
				{
					path="ServiceConfig.xml";
					URL url = this.getClass().getResource("/ServiceConfig.xml");
					if (url == null)
					{
						return;
					}

					in = this.getClass().getClassLoader().getResourceAsStream(path);
					
				}
				else
				{
					in = new FileInputStream(path);
				}

				document = reader.read(in);
				logger.info("服务处理类加载路径："+path);
				Element root = document.getRootElement();
				String enableStr=root.attributeValue("enable");
				logger.info("启用服务处理类："+enableStr);
				// Only the exact lowercase value "true" enables the mapping. Any other value,
				// or none, leaves it disabled.
				if(!"true".equals(enableStr))
					return;
				services = root.elements();
				if (services.size() == 0)
				{
					return;
				}
			}
			catch (IOException e)
			{
				// Unreadable or malformed XML is logged and leaves the mapping disabled rather
				// than failing construction.
				logger.info("读取[ServiceConfig.xml]文件出错", e);
				return;
			}
			catch (DocumentException e)
			{
				logger.info("读取[ServiceConfig.xml]文件出错", e);
				return;
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
					logger.info("关闭[ServiceConfig.xml]文件出错", e);
				}
			}
			try
			{
				this.enable=true;
				for (int i = 0; i < services.size(); i++)
				{
					Element confige = services.get(i);
					String serviceName=confige.attributeValue("serviceName");
					String operationName=confige.attributeValue("operationName");
					String serviceClass=confige.attributeValue("serviceClass");
					// The key is serviceName.operationName. A later element with the same pair
					// replaces the earlier class.
					serviceMap.put(serviceName+"."+operationName, serviceClass);
				}
			}
			catch (Exception e)
			{
				throw new LESBException("读取[ServiceConfig.xml]文件错误：文件中属性配置不正确，请检查！",e);
			}
		}
	public boolean getEnable(){
		return this.enable;
	}
	/**
	 * Returns null for a pair with no entry, including whenever the mapping is disabled.
	 */
	public String getServiceClass(String serviceName,String operationName){
		return serviceMap.get(serviceName+"."+operationName);
	}
}
