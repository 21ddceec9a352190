/*
 * Converts between the XML parameter form used by callers and a JSON envelope exchanged with
 * remote services. analyticInput builds outgoing requests and analyticOutput flattens replies back
 * to XML. wdInput and wdOutput are the matching pair for the receiving side: the first parses a
 * request and the second builds a reply envelope. Both envelopes carry safeinfo, ywlx, jylsh,
 * ireturn and msgreturn, with the payload under input in requests and under output in replies.
 */
package com.solvovex.lesb.util;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.AppInstanceConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ParaAnalytic {
   private static Logger logger=Logger.getLogger(ParaAnalytic.class);
   /**
    * json数据解析 
    * @param serviceName  服务名
    * @param operationName   操作名
    * @param xmlPara   调用服务xml入参
    * @return 将入参xml转换成json
    * @throws JSONException
    * @throws AppException
    */
   public static String analyticInput(String serviceName,String operationName,String xmlPara,String safeinfo) 
		   throws JSONException,AppException{
	   JSONObject jsonObj=new JSONObject();
	   // Math.random is in [0,1), so the factor is in [1,10) and the result is in [100000,
	   // 999999]. A draw of 0.5 gives (4.5+1)*100000 = 550000.
	   int lsh=(int)((Math.random()*9+1)*100000);
	   Date now = new Date();
	   // jylsh is serviceName plus 14 digits (24-hour time) plus 6 digits, and is not guaranteed
	   // unique.
	   SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	   String date = df.format(now);
	   String jylsh= serviceName+date+lsh;
	   DataObject input=XMLUtil.xmlStringToDataObject(xmlPara);
	   jsonObj.put("safeinfo",safeinfo);
	   jsonObj.put("ywlx",operationName);
	   jsonObj.put("jylsh",jylsh); 
	   jsonObj.put("input",new JSONObject(input.toJSON()));
	   // Requests always go out with the code "000000" and an empty message.
	   jsonObj.put("ireturn","000000"); 
	   jsonObj.put("msgreturn","");
	   String json=jsonObj.toString();
	   if(AppInstanceConfig.getInstance().isEsbdebug()){
		       logger.debug("info：入参解析后为："+json);
		   }
	   return json;
    }
   /**
    * json出参解析
    * @param jsonstrdata --json格式返回字符串数据格式
    * @return --返回转换成XML后的dataObject数据
    * @throws AppException
    */
   public static String analyticOutput(String jsonstrdata) throws AppException{
	   if(AppInstanceConfig.getInstance().isEsbdebug()){
		   logger.debug("info：出参解析前为："+jsonstrdata);
	   }
       DataObject vdoreturn=new DataObject();//返回结果对象
       JSONObject jsondata = null;
       try {
    	   jsondata =  new JSONObject(jsonstrdata);
    	   Iterator<String> keyiterator = jsondata.keys(); 
    	   while(keyiterator.hasNext()) {
    		   String key = keyiterator.next();	   
    		   // Keys are matched in any case. The output object's entries are copied to the top
    		   // level of the result rather than nested, so a reply
    		   // {"output":{"a":1},"ireturn":"0"} becomes a data object holding a and IRETURN.
    		   if("OUTPUT".equals(key.toUpperCase())) {
    			   String jsonoutput=jsondata.getString(key);
    			   // An empty output string adds nothing to the result.
    			   if(!("".equals(jsonoutput)) && jsonoutput != null ){
    				   DataObject vdoout = DataObject.parseJSON(jsonoutput);
    				   Set keysets = vdoout.keySet();
    				   Iterator<String> outputkeyiterator = keysets.iterator();
    				   while(outputkeyiterator.hasNext()) {
    					   String ouputkey = outputkeyiterator.next();
    					   vdoreturn.put(ouputkey, vdoout.get(ouputkey));
    				   }
    			   }
    		   } else if("IRETURN".equals(key.toUpperCase())) {
    			   String ireturn = jsondata.getString(key);
    			   vdoreturn.put("IRETURN", ireturn);
    		   } else if("MSGRETURN".equals(key.toUpperCase())) {
    			   String msgreturn = jsondata.getString(key);
    			   vdoreturn.put("MSGRETURN", msgreturn);
    		   } 
    	   }
       } catch (Exception e) {
    	   // Malformed JSON, a value that getString rejects, or a parse failure of the output part
    	   // all end here. The error reports the raw received text.
    	   throw new AppException("不能解析接收到的数据，接收到的数据为" + jsonstrdata + "，数据格式错误，无法解析，请联系服务提供商核实");
       }

       String output=XMLUtil.DataObjectToXmlString(vdoreturn);
       if(AppInstanceConfig.getInstance().isEsbdebug()){
		   logger.debug("info：出参解析后为："+output);
	   }
       return output;
   }   
   
   public static DataObject wdInput(String json) throws JSONException,AppException{
	   return DataObject.parseJSON(json);
   }
   /**
    * jylsh is passed in rather than generated, so a reply can echo the serial number of the
    * request it answers.
    */
   public static String wdOutput(String jylsh, String operationName, DataObject output,String ireturn,String msgreturn,String safeinfo) throws JSONException,AppException{
	   JSONObject jsonObj=new JSONObject();  
	   jsonObj.put("safeinfo",safeinfo);
	   jsonObj.put("ywlx",operationName);
	   jsonObj.put("jylsh",jylsh); 
	   jsonObj.put("output",new JSONObject(output.toJSON()));
	   jsonObj.put("ireturn",ireturn); 
	   jsonObj.put("msgreturn",msgreturn);
	   return jsonObj.toString();
   }
}
