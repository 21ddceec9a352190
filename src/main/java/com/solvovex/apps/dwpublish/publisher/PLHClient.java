package com.solvovex.apps.dwpublish.publisher;

import com.solvovex.dwpublish.publiser.JPLHClient;
import com.solvovex.framework.util.DataObject;

/**
 * 名称:com.solvovex.apps.dwpublish.publisher.PLHClient<br>
 * 描述: 发布者调用
 */
public class PLHClient {
	/**
	 * 功能描述：PLH发布杂志
	 * @param publisherid 发布者编号
	 * @param newsTypeId 杂志类型编号
	 * @param newsContent 杂志内容
	 * @throws Exception 抛出异常
	 */
    public static void publishMag(String publisherid, String newsTypeId, DataObject newsContent) throws Exception {
    	// The type id is passed as both the news name and the event name, so a magazine is
    	// published under its type id.
    	JPLHClient.publish(publisherid, newsTypeId, newsTypeId, newsContent);
    }
    
    
    
    /**
     * 功能描述：PLH发布新闻
     * @param publisherid 发布者编号
     * @param newsName 新闻名称
     * @param eventName 事件名称
     * @param newsContent 新闻内容
     * @throws Exception 抛出异常
     */
    public static void publishNews(String publisherid, String newsName, String eventName, DataObject newsContent) throws Exception {
    	// The news name and the event name are passed on unchanged, unlike publishMag.
    	JPLHClient.publish(publisherid, newsName, eventName, newsContent);
    }
}
