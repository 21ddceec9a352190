/*
 * Receives a news message on the subscriber side and hands it to the class and method this
 * subscriber registered for the news type. The ids are read and trimmed, and the registration is
 * looked up in dwpublish.news_function through the sql field inherited from MIO. The XML content
 * is then parsed into a DataObject and passed to the handler through MIO.newMIO and doMethod. The
 * handler's resultcode decides the outcome: "1" returns a result map, and any other code becomes
 * an AppException whose message is the handler's resulttext.
 */
package com.solvovex.apps.dwpublish.subscriber;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.log.LogHandler;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.workFlow.MIO;

/**
 * 名称:com.solvovex.apps.dwpublish.subscriber.SUBClient<br>
 * 描述：订阅者调用 
 * 
 */
public class SUBClient extends MIO {
   /**
    * 名称:handleMsgMal<br>
    * 描述：MIO方法，用于处理接收到的杂志<br>
    * 
    * @param para：数据包括：<br>	
	 * <table border="2" width="100%" cellpadding="0" cellspacing="0" style="border-collapse: collapse" bordercolor="#C0C0C0">
	 * 	   	<tr><td width="20%">publisherid</td><td>string</td><td>杂志出版者编号</td></tr>
	 * 	   	<tr><td width="20%">newstypeid</td><td>string</td><td>新闻类型编号</td></tr>
	 * 	   	<tr><td width="20%">subscriberid</td><td>string</td><td>订阅者编号（可选）</td></tr>
	 * 	   	<tr><td width="20%">newscontent</td><td>long string</td><td>xml格式详细杂志内容</td></tr>
	 * </table><br>
    * @return DataObject：<br>
	 * <table border="2" width="100%" cellpadding="0" cellspacing="0" style="border-collapse: collapse" bordercolor="#C0C0C0">
	 * 	   	<tr><td width="20%">msghandlereporttext</td><td>string</td><td>订阅者处理新闻后返回的resulttext</td></tr>
	 * </table><br>
    * @throws Exception 抛出引发的异常
    */
   public DataObject handleMsgMal(DataObject para) throws Exception {
       //解析
       String publisherId = para.getString("publisherid", "").trim();
       String newsTypeId = para.getString("newstypeid", "").trim();
       String subscriberId;
       // A present key is kept even when its value is blank. It then fails the empty check below
       // instead of falling back to the app instance id.
       if (para.containsKey("subscriberid")) {
           subscriberId = para.getString("subscriberid", "").trim();
       } else {
           LogHandler.saveWarn("新闻中不包含subscriberid，将从AppInstanceConfig.appInstanceId获取subscriberid");
           // Fallback when the message names no subscriber: the id of this running app instance is
           // used.
           subscriberId = AppInstanceConfig.getInstance().getAppInstanceId();
           if (subscriberId == null || "".equals(subscriberId)) {
               throw new AppException("AppInstanceConfig.appInstanceId中没有维护appinstanceid项或该项没有被加载");
           }
       }
       // Missing publisherid or newstypeid keys were defaulted to "", so both absent and blank
       // values are rejected here.
       if ("".equals(publisherId)) {
           throw new AppException("新闻出版者为空！");
       }
       if ("".equals(newsTypeId)) {
           throw new AppException("新闻类型为空！");
       }
       if ("".equals(subscriberId)) {
           throw new AppException("新闻订阅者为空！");
       }
       StringBuffer strBuf = new StringBuffer();
       strBuf.append(" select t.newshandleclass, t.newshandlemethod ");
       strBuf.append("  from dwpublish.news_function t ");
       strBuf.append("  where t.subscriberid = ? ");
       strBuf.append("    and t.newstypeid = ? ");
       sql.setSql(strBuf.toString());
       sql.setString(1, subscriberId);
       sql.setString(2, newsTypeId);
       DataStore function_ds = sql.executeQuery();

       // No row means no handler is registered for this subscriber and news type pair, so the
       // message cannot be processed.
       if (function_ds == null || function_ds.rowCount() == 0) {//未注册相关处理方法
           throw new AppException("订阅者【" + subscriberId + "】未注册处理新闻类型【" + newsTypeId + "】的方法！");
       }
       // If several rows match, only the first registration is used.
       String newsHandleClass = function_ds.getString(0, "newshandleclass").trim();
       String newsHandleMethod = function_ds.getString(0, "newshandlemethod").trim();
       String strNewsContent = para.getString("newscontent", "");
       DataObject dtMagContent = XMLUtil.xmlStringToDataObject(strNewsContent);
       // The handler gets a new map with the publisher id, the news type id and the parsed
       // content, not the raw parameters; the subscriber id is not included.
       DataObject news = new DataObject();
       news.put("publisherid", publisherId);
       news.put("newstypeid", newsTypeId);
       news.put("newscontent", dtMagContent);
       DataObject newsResult;
       try {
           MIO handleMIO = MIO.newMIO(newsHandleClass);
           newsResult = handleMIO.doMethod(newsHandleMethod, news);
       } catch (Exception e) {
           throw new Exception("调用订阅者注册的方法处理新闻时出错：" + e.getMessage(), e);
       }
       if (newsResult == null) {
           throw new AppException("订阅者处理新闻后返回的参数为空！");
       }
       String resultCode;
       // Reading a missing or unreadable key raises AppException, which is rethrown with a message
       // naming the field.
       try {
           resultCode = newsResult.getString("resultcode");
       } catch (AppException e) {
           throw new Exception("从订阅者处理新闻后返回的参数中获取resultCode失败:" + e.getMessage(), e);
       }
       String resultText;
       try {
           resultText = newsResult.getString("resulttext");
       } catch (AppException e) {
           throw new Exception("从订阅者处理新闻后返回的参数中获取resultText失败:" + e.getMessage(), e);
       }
       // Only the exact string "1" counts as success. For example, "0" or a null code throws, with
       // resulttext as the message.
       if (!"1".equals(resultCode)) { //resultCode不为1表示处理失败，需抛出异常
           throw new AppException(resultText);
       }
       // resulttext is returned twice: once under msghandlereporttext, as documented for callers,
       // and once alongside resultcode.
       DataObject result = new DataObject();
       result.put("msghandlereporttext", resultText);
       result.put("resultcode", resultCode);
       result.put("resulttext", resultText);
       return result;
   }
}
