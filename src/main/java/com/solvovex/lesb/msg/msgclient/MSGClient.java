package com.solvovex.lesb.msg.msgclient;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.jmsg.source.JMsgClient;
import com.solvovex.lesb.serviceclient.ClientAdapter;
import com.solvovex.lesb.serviceengine.UddiClient;

import java.sql.SQLException;

/**
 * Static entry points that send a message through JMsgClient. Every AppException is rethrown as
 * LESBException with the same message and the original as cause.
 */
public class MSGClient {
    public MSGClient() {
    }
    public static String sendMsg(String sourceAppId,String targetAppId,
        String msgType,String msgAbstract,String msgContent) throws LESBException
    {
        try {
        // The String-content overload passes null in JMsgClient's third slot. The DataObject
        // overload taking targetJgtz fills that slot from it.
        return JMsgClient.sendMsg(sourceAppId, targetAppId, null, msgType,
                                  msgAbstract, msgContent);
        }
        catch (AppException e) {
            throw new LESBException(e.getMessage(), e);
        }
    }
    public static String sendMsg(String sourceAppId, String targetAppId,
                                 String msgType, String msgAbstract,
                                 DataObject msgContent) throws LESBException {
        try {
            return JMsgClient.sendMsg(sourceAppId, targetAppId, msgType,msgAbstract, msgContent);
        } catch (AppException e) {
            throw new LESBException(e.getMessage(), e);
        }
    }
    public static String sendMsg(String sourceAppId, String targetAppId,String targetJgtz,
                                 String msgType, String msgAbstract,
                                 DataObject msgContent) throws LESBException {
           try {
               return JMsgClient.sendMsg(sourceAppId, targetAppId,targetJgtz, msgType,msgAbstract, msgContent);
           } catch (AppException e) {
               throw new LESBException(e.getMessage(), e);
           }
       }





    /**
     * sendMsg
     *
     * @param targetAppId String
     * @param msgType String
     * @param msgAbstract String
     * @param msgContent String
     * @throws SQLException
     * @throws LESBException
     * @return String
     *功能说明：本方法发送消息,源应用的标识从AppInstanceConfig中获取，
     */
    public static String sendMsg(String targetAppId, String msgType, String msgAbstract,
                                 String msgContent) throws SQLException,
            LESBException {
        AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
        String sourceAppId = appInstanceConfig.getAppInstanceId();
        // Both null and an empty app instance id are rejected before anything is sent.
        if (sourceAppId == null || "".equals(sourceAppId)) {
            throw new LESBException("dwlesbConfig.properties中没有维护appinstanceid项或该项没有被加载");
        }

        // Five String arguments resolve to the first overload, not the DataObject ones.
        return sendMsg(sourceAppId, targetAppId, msgType, msgAbstract, msgContent);
    }



    /**
     * 增加订阅模式 消息发送方法。 只知道消息类型，不知道接受消息的目标应用的appid
     * 适用于发布者不知道目的地是谁，只关注消息类型
     * @param msgType
     * @param msgAbstract
     * @param msgContent
     * @return
     * @throws SQLException
     * @throws LESBException
     */
    public static String sendMsgByType(String msgType, String msgAbstract,
                                   String msgContent) throws SQLException,
          LESBException {
      AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
      UddiClient uddiClient = UddiClient.getInstance();
      // This id is not checked here. Each per-target sendMsg below re-reads it and throws if it is
      // missing.
      String sourceAppId = appInstanceConfig.getAppInstanceId();

      String serviceUrl = uddiClient.getUddiAddress();
      String serviceNS = uddiClient.getUddiNameSpace();
      String serviceMethod = "getTargetAppsByType";
      String result = null;
      DataObject para = new DataObject();
      try {
          para.put("msgtype", msgType);
          para.put("sourapp", sourceAppId);
          String xmlPara = XMLUtil.DataObjectToXmlString(para);
          ClientAdapter clientAdapter = new ClientAdapter();
          result = clientAdapter.getTargetAppsByType(serviceUrl,
        		 serviceNS,
                  serviceMethod, xmlPara);

          // The reply XML must contain a DataStore "appds" with an "appid" column. An empty store
          // sends nothing.
          DataObject vdo = XMLUtil.xmlStringToDataObject(result);
          DataStore appds = vdo.getDataStore("appds");
          int rci = appds.size();
          String targetapp;
          for (int i = 0; i < rci; i++) {
        	  
              targetapp = appds.getString(i,"appid");
              // Targets are sent in store order. The first failure ends the loop, so later targets
              // are skipped, and the caller gets it as a LESBException.
              sendMsg(targetapp, msgType, msgAbstract, msgContent);
          }


      } catch (Exception e1) {
          throw new LESBException(e1.getMessage(), e1);
      }


      // null once every target (none for an empty store) is sent; per-target results are not
      // collected.
      return null;

  }
}
