package com.solvovex.dwpublish.publiser;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.lesb.serviceclient.LocalServiceClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 名称:com.solvovex.dwpublish.publiser.NewsSubscriber<br>
 * 描述：查询新闻订阅者
 * 
 */
public class NewsSubscriber {

    /**
     * These caches are static, so they are shared by every caller in the JVM.
     */
    private static Logger log = Logger.getLogger(NewsSubscriber.class);

    //存放订阅关系信息Map，key由“出版者id_publisherJgtz_新闻名称”组成，value为该订阅关系对应的订阅者DataStore
    private static Map<String, DataStore> subMap = new HashMap<String, DataStore>();

    //存放订阅关系更新时间Map，key与上述一致，value为最后一次更新的时间戳
    private static Map<String, Long> subDateMap = new HashMap<String, Long>();

    //刷新时间，订阅关系信息满300秒(即5分钟)无刷新，再次查询时重新刷新一次
    private static final long refreshInterval = 5 * 60 * 1000;

    /**
	 * 功能描述：查询订阅某种新闻的所有订阅者
	 * @param publisherid 出版者
	 * @param publisherJgtz 出版者机构特征
	 * @param newsName 新闻名称
	 * @return 订阅者列表
	 * @throws AppException 查询订阅者失败
	 */
    public static DataStore findNewsSubscribe(String publisherid, String publisherJgtz, String newsName) throws AppException {
        String key = genKey(publisherid, publisherJgtz, newsName);
        // A first load records no refresh time. The next lookup for that key therefore reloads
        // once, and only then starts the five-minute window.
        if (!subMap.containsKey(key)) { //未找到订阅关系
            updateSubscribe(publisherid, publisherJgtz, newsName);
        } else {
            if (shouldRefresh(publisherid, publisherJgtz, newsName)) {//找到订阅关系，但超过更新时间
                updateRefreshTime(publisherid, publisherJgtz, newsName);
                updateSubscribe(publisherid, publisherJgtz, newsName); //刷新订阅关系
            }
        }
        return subMap.get(key);      
    }

    /**
	 * 功能描述：刷新订阅关系
	 * @param publisherid 出版者
	 * @param publisherJgtz 出版者机构特征
	 * @param newsName 新闻名称
	 */
    private static void updateSubscribe(String publisherid, String publisherJgtz, String newsName) throws AppException {
        DataObject para = new DataObject();
    	DataStore subInfo = new DataStore();
        try{
            para.put("publisherid", publisherid);
            para.put("publisherjgtz", publisherJgtz);
            para.put("newsname", newsName);
            // If the service call fails, nothing is cached and the caller gets the error, so the
            // news is not published to nobody.
            DataObject result=LocalServiceClient.invokeService("PublishCenterService", "gSubscriber", para);
            subInfo=result.getDataStore("subscribers");
        }catch(AppException e){
            log.error("没有找到订阅者：AppException",e);
            throw e;
        }catch (BusinessException e) {
            log.error("没有找到订阅者：BusinessException",e);
            throw new AppException("查询订阅者出错：" + e.getMessage(), e);
        }
        //将此次订阅关系存入subMap
        subMap.put(genKey(publisherid, publisherJgtz, newsName), subInfo);
    }

    /**
	 * 功能描述：更新刷新订阅关系时间
	 * @param publisherid 出版者
	 * @param publisherJgtz 出版者机构特征
	 * @param newsName 新闻名称
	 */
    private static void updateRefreshTime(String publisherid, String publisherJgtz, String newsName) {
        subDateMap.put(genKey(publisherid, publisherJgtz, newsName), System.currentTimeMillis());
    }

    /**
	 * 功能描述：查询本地缓存中的订阅关系是否需要刷新
	 * @param publisherid 出版者
	 * @param publisherJgtz 出版者机构特征
	 * @param newsName 新闻名称
	 * @return 是否需要刷新
	 */
    private static boolean shouldRefresh(String publisherid, String publisherJgtz, String newsName) {
        if (!subDateMap.containsKey(genKey(publisherid, publisherJgtz, newsName))) { //未找到刷新时间
            return true;
        } else {
            long lastRefreshTime = subDateMap.get(genKey(publisherid, publisherJgtz, newsName));
            // The comparison is strict: a reload happens only when more than 300000 ms have passed
            // since the last refresh.
            if (System.currentTimeMillis() - lastRefreshTime > refreshInterval)    //找到刷新时间，但是超过最大保存时间
                return true;
            else
                return false;
        }
    }

    /**
	 * 功能描述：生成订阅关系缓存的key，由“出版者id_publisherJgtz_新闻名称”组成
	 * @param publisherid 出版者
	 * @param publisherJgtz 出版者机构特征
	 * @param newsName 新闻名称
	 * @return key
	 */
    private static String genKey(String publisherid, String publisherJgtz, String newsName) {
        // For example, publisher A, jgtz B and news N give the key "A_B_N". A null part becomes
        // the text "null".
        return publisherid + "_" + publisherJgtz + "_" + newsName;
    }
}
