/*
 * Caches, per service URL and method, the address to call and how to call it, probing the bus the
 * first time a pair is asked for. getInvokeType is the only method that fills the map: on a miss
 * it calls checkInvokeType and stores the two-element {address, invokeType} array under url + "/"
 * + serviceMethod. getRealUrl and getRealUrlByHttps both read slot 0 of that same entry, so they
 * return null until getInvokeType has run for the pair.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.exception.LESBException;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class UrlPool {
    private Logger logger = Logger.getLogger(this.getClass());
    
    /**
     * Key is url + "/" + serviceMethod; value is a two-element array holding the address to call
     * in slot 0 and the invoke type in slot 1.
     */
    private ConcurrentHashMap<String,String[]> urlPoolMap = new ConcurrentHashMap<String,String[]>();
    private static UrlPool urlPool = null;
    
    private UrlPool(){}
    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    public static synchronized UrlPool getInstance(){
        if(urlPool == null){
            urlPool = new UrlPool();
        }
        return urlPool;
    }
    
    public String getRealUrl(String url, String serviceMethod){
        String keyurl = url + "/" +serviceMethod;
        String[] cfg = this.urlPoolMap.get(keyurl);
        String realurl = null;
        if(cfg != null){
            realurl = cfg[0];
        }
        return realurl;
    }
    
    public String getInvokeType(String url, String serviceMethod) throws LESBException{
        String keyurl = url + "/" +serviceMethod;
        String[] cfg = this.urlPoolMap.get(keyurl);
        String invokeType = null;
        if(cfg != null){
            invokeType = cfg[1];
        }
        
        // A cached entry whose slot 1 is null is re-probed the same way as a missing key.
        if(invokeType == null){
            cfg = this.checkInvokeType(url, serviceMethod);
            if(cfg == null){
                throw new LESBException("获取总线的调用方式异常："+url);
            }
            // Concurrent misses for the same key can each probe, and the later put replaces the
            // earlier entry.
            urlPoolMap.put(keyurl, cfg);
            invokeType = cfg[1];
        }
        return invokeType;
    }
    
    private String[] checkInvokeType(String url, String serviceMethod) throws LESBException{
        String[] urlcfg = null;
        String invokeType = "";
        String keyurl = url + "/" +serviceMethod;
        String realurl = keyurl.replace("/services/", "/dwlesbservlet/");
        // indexOf must be greater than 0, so the segment has to appear after the first character;
        // otherwise the next branch, or the exception, applies.
        if(url.indexOf("/services/") > 0){
            ServletClient servletclient = new ServletClient();
            String resultxml = "";
            try{
                // Sends "TestDwlesbServlet" to the servlet form of the address with a 60000 ms
                // wait; a non-empty reply is parsed as XML and its invokeType field is cached with
                // the servlet address.
                resultxml = servletclient.invokeService(realurl, "TestDwlesbServlet", "", "", 60000L);
                if(!"".equals(resultxml)){
                    DataObject objresult = XMLUtil.xmlStringToDataObject(resultxml);
                    invokeType = objresult.getString("invokeType", "");
                    urlcfg = new String[2];
                    urlcfg[0] = realurl;
                    urlcfg[1] = invokeType;
                }else{
                    // An empty reply, like any exception below, falls back to webservice; slot 0
                    // is then the bare url, without the method appended.
                    invokeType = "webservice";
                    urlcfg = new String[2];
                    urlcfg[0] = url;
                    urlcfg[1] = invokeType;
                }
            }catch(Exception e){
                //rest地址检查失败时按webservice方式调用
                this.logger.info("检查rest服务调用方式异常，rest地址【"+realurl+"】，返回值【"+resultxml+"】："+e.getMessage());
                invokeType = "webservice";
                urlcfg = new String[2];
                urlcfg[0] = url;
                urlcfg[1] = invokeType;
            }
        }else if(url.indexOf("/dwlesbservlet/")>0){
            // The url is already in servlet form, so replace leaves the key unchanged and slot 0
            // becomes url + "/" + serviceMethod.
            invokeType = "dwlesbservlet";
            urlcfg = new String[2];
            urlcfg[0] = realurl;
            urlcfg[1] = invokeType;
        }else{
            throw new LESBException("无效的url地址："+url);
        }
        
        return urlcfg;
    }
    
    public String getRealUrlByHttps(String url, String serviceMethod){
        String keyurl = url + "/" +serviceMethod;
        String[] cfg = this.urlPoolMap.get(keyurl);
        String realurl = null;
        if(cfg != null){
            realurl = cfg[0];
        }
        return realurl;
    }
}
