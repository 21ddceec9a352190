/*
 * Builds TLS SSLContext objects from a JKS key store and trust store whose paths and passwords
 * come from AppInstanceConfig, and caches them per URL in a static map shared by all instances.
 * The public lookup returns a cached context, or builds one through the private builder. The
 * builder loads both stores with getKeyStore, which picks a base directory by the CONFIGINWAR
 * setting. Every URL's context is built from the same configured stores.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.common.GlobalNames;
import com.solvovex.lesb.AppInstanceConfig;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HTTPSSSLManager {
	/**
	 * The key is the exact URL string, so two spellings of one address build and hold two
	 * contexts. Entries are never removed.
	 */
	private static Map<String,SSLContext> ssl_map = new HashMap<String,SSLContext>();
	public SSLContext getSSLContext(String url) throws Exception{
		// Each call has its own manager, so the shared map is the lock.
		synchronized(ssl_map){
			if(ssl_map.containsKey(url)){
				return ssl_map.get(url);
			}else{
				AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
				SSLContext sslContext = getSSLContext(appInstanceConfig.getKeystore_path(), appInstanceConfig.getKeystore_password(), appInstanceConfig.getTrustkeystore_path(), appInstanceConfig.getTrustkeystore_password());
				ssl_map.put(url, sslContext);
				return sslContext;
			}
		}
	}
	/**
	 * The key store password also unlocks the private keys. Passing null as the random source
	 * makes the context use the platform default.
	 */
	private SSLContext getSSLContext(String keyStorePath, String keystore_password,String trustStorePath, String truststore_password) throws Exception {  
		  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());  
		  KeyStore keyStore = getKeyStore(keyStorePath,keystore_password);  
		  keyManagerFactory.init(keyStore, keystore_password.toCharArray());  
		  TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory  
		    .getDefaultAlgorithm());  
		  KeyStore trustStore = getKeyStore(trustStorePath,truststore_password);  
		  trustManagerFactory.init(trustStore);  
		  SSLContext ctx = SSLContext.getInstance("TLS");  
		  ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);  
		  return ctx;  
		 }
	 /** 
	  * 初始化证书
	  * @param keyStorePath 证书位置
	  * @param password 证书密码
	  * @throws Exception 
	  */  
	private KeyStore getKeyStore(String keyStorePath,String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream is=null;
		// Any casing of "true" reads the stores under the deployed web app. Anything else reads
		// them from a path relative to the working directory.
		if(GlobalNames.CONFIGINWAR.equalsIgnoreCase("true"))
		{
			is = new FileInputStream(genInWarPath()+"/"+keyStorePath);
		}
		else
		{
			is = new FileInputStream(genOutWarPath()+"/"+keyStorePath);
		}
		try {
			ks.load(is, password.toCharArray());
		} finally {
			is.close();
		}
		return ks;
	}
	private String genInWarPath()
	{
		// For a classes root of /app/WEB-INF/classes/, the cut before WEB-INF leaves /app/, and
		// the result is /app/keystore. URL escapes such as %20 are decoded back to spaces.
		String projectPath=Thread.currentThread().getContextClassLoader().getResource("/").getPath();
		int index=projectPath.indexOf("WEB-INF");
	    if(index>=0)
		projectPath=projectPath.substring(0,index);
		projectPath=URLDecoder.decode(projectPath);
		return projectPath+"keystore";
	}
	private String genOutWarPath()
	{
		return "dwconf"+GlobalNames.WEB_APP+"/keystore";
	}
}
