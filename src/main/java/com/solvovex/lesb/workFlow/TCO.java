/*
 * Runs the caller side of a trading request. A subclass supplies the service name and method, the
 * request ticket and two result callbacks, and this class makes the call and turns the reply into
 * a PRBean. getTsid asks the service's "getTsid" method for a new id, either on the local ESB or
 * on a named remote ESB. doTS first rolls back the current transaction and builds the ticket with
 * getTAC. It then sends the ticket as XML together with the tsid, and dispatches on the returned
 * tsflag to callbackWhenTSDone or callbackWhenTSRefused.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.framework.common.BusinessNames;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.PRBean;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.serviceclient.LocalServiceClient;
import com.solvovex.lesb.util.TSUtil;

public abstract class TCO {
  /**
   * 待继承全局sql对象
   */
  protected  Sql sql = new Sql();

  
  /* 以下为子类需要实现的抽象方法  */
  
  /**
   * getServiceName:服务提供者系统提供的服务名.<br/> 
   */
  protected abstract String getServiceName();
  
  /**
   * getServiceMethod:服务提供者系统提供的与服务名对应的服务的名称 .<br/> 
   */
  protected abstract String getServiceMethod();
  
  /**
   * getTAC:生成请求票据. <br/> 
   * 
   * @param  tsid    请求业务的流水号，唯一标识一个交易请求
   * @return         交易请求参数，包含继续请求需要的信息 
   * @throws AppException 
   */
  protected abstract DataObject getTAC(String tsid) throws AppException;
 
  /**
   * callbackWhenTSDone:交易提供服务系统正确返回时,业务系统少停操作的回调函数.<br/> 
   * 
   * @param  tsid    请求业务的流水号，唯一标识一个交易请求
   * @param  trc     返回给调用方的数据
   * @return         包含业务系统信息的简短字符串
   * @throws AppException 
   */
  protected abstract String callbackWhenTSDone(String tsid,DataObject trc) throws AppException;
  
  /**
   * callbackWhenTSRefused:交易提供服务系统返回错误时,业务系统少停操作的回调函数.<br/> 
   * 
   * @param  tsid    请求业务的流水号，唯一标识一个交易请求
   * @param  trc     返回给调用方的数据
   * @return         包含业务系统信息的简短字符串
   * @throws AppException 
   */
  protected abstract String callbackWhenTSRefused(String tsid,DataObject trc) throws AppException; 
  
  
  /* 以下为父类已实现的接口   */
  /**
   * getTsid:获得tsid. <br/> 
   * @return tsid   唯一标识一个交易请求  
   * @throws AppException 
   */
  public String getTsid() throws AppException{
    // Passing null as esbid makes the id come from the local ESB.
    return getTsid(null);
  }
  
  /**
   * getTsid:获得tsid. <br/> 
   * 
   * @param  esbid  访问所指定esb名对应的esb
   * @return tsid   唯一标识一个交易请求
   * @throws AppException 
   */
  public String getTsid(String esbid) throws AppException{
    String serviceName = this.getServiceName();
               
    // The getTsid service is called with an empty parameter object, so the id depends only on the
    // provider side.
    DataObject para = new DataObject();
    DataObject result;
    try {
      // A non-null, non-empty esbid routes the call to that remote ESB. Both null and "" fall back
      // to the local invoke.
      if(esbid!=null && !"".equals(esbid)){
        result = LocalServiceClient.invokeServiceOnRemoteESB(esbid, serviceName, "getTsid", para);
      }else{
        result = LocalServiceClient.invokeService(serviceName,"getTsid", para);
      }
    } catch (BusinessException e) {
      // The BusinessException is rewrapped as an AppException that keeps its message and cause, so
      // callers only have to handle AppException.
      AppException ae =  new AppException(e.getMessage());
      ae.initCause(e);
      throw ae;
    } 
      
    // The new id is read from the "tsid" key of the service reply.
    return result.getString("tsid");
  }
  
  
  /**
   * doTS:进行调用. <br/> 
   * 
   * @param tsid  唯一标识一个交易请求
   * @return  
   * @throws AppException 
   */
  public PRBean doTS(String tsid) throws AppException{
    // The default timeout is 60 seconds, which becomes 60000 ms when the service is invoked.
    int timeout = 60;
    return doTS(tsid,timeout);
  }
  
  /**
   * doTS:进行调用. <br/> 
   * 
   * @param tsid     唯一标识一个交易请求
   * @param timeout  调用超时时间，单位为秒
   * @return
   * @throws AppException 
   */
  public PRBean doTS(String tsid,int timeout) throws AppException{
    return doTS(tsid, null, timeout);
  }
  
  /**
   * doTS:进行调用. <br/> 
   * 
   * @param tsid     唯一标识一个交易请求
   * @param esbid    访问所指定esb名对应的esb
   * @param timeout  调用超时时间，单位为秒
   * @return
   * @throws AppException 
   */
  public PRBean doTS(String tsid,String esbid,int timeout) throws AppException{
    // A null or empty tsid is rejected before the transaction is touched or getTAC is called.
    if(tsid==null || "".equals(tsid)){
      throw new AppException("调用doTS出错：入参tsid不能为空");
    }
    //0.将自动开始的事务回滚掉
    Transaction tm = TransactionManager.getTransaction();
    tm.rollback();
    //1.调用getTAC,获取交易请求数据
    DataObject tac = this.getTAC(tsid);
    if(tac==null){
      throw new AppException("调用doTS出错：通过方法getTAC获取的请求票据为空");
    }
    // The ticket only has to contain a "tsid" key; its value is not compared with the tsid
    // argument.
    if(!tac.containsKey("tsid")){
      throw new AppException("调用doTs出错：getTAC返回的请求票据必须包含key[tsid]");
    }
    
    //2.获取服务名和服务方法
    String serviceName = this.getServiceName();
    if(serviceName==null || "".equals(serviceName)){
      throw new AppException("调用doTS出错：通过方法getServiceName获取的服务名为空");
    }
    String serviceMethod = this.getServiceMethod();
    
    if(serviceMethod==null || "".equals(serviceMethod)){
      throw new AppException("调用doTS出错：通过方法getServiceMethod获取的服务方法为空");
    }
    
    //3.调用目的系统服务
    tac.put("esb_req_appid",BusinessNames.APPID);  //设置AppID
    // The outgoing parameters carry the tsid and the ticket serialized as an XML string, which
    // already includes the esb_req_appid just added.
    DataObject para = new DataObject();
    para.put("tsid", tsid);
    para.put("tac", XMLUtil.DataObjectToXmlString(tac));
    // The timeout is given in seconds and passed on in milliseconds, e.g. 30 becomes 30000.
    DataObject trc ;
    try {
      //4.远程调用则需要配置esbid
      if(esbid!=null && !"".equals(esbid)){
        //远程调用
        trc = LocalServiceClient.invokeServiceOnRemoteESB(esbid, serviceName, serviceMethod, para, timeout*1000);
      }else{
        //同一ESB的本地访问
        trc = LocalServiceClient.invokeServiceWithWaitTime(serviceName, serviceMethod, para, timeout*1000);
      }
    } catch (BusinessException e) {
      // This is the same wrapping as in getTsid, so a BusinessException from the target service
      // reaches the caller as an AppException.
      AppException ae =  new AppException(e.getMessage());
      ae.initCause(e);
      throw ae;
    } 
    
    //5.检查调用状态是否成功
    String tsflag = trc.getString("tsflag");
    // A done reply yields ALLDONE and a refused reply yields NOTHINGDONE. In both cases the report
    // text is whatever the matching subclass callback returns.
    if(TSUtil.TSFLAG_TSDONE.equals(tsflag)){
      String doneText = this.callbackWhenTSDone(tsid, trc);
      PRBean tsPRBean = new PRBean() ;
      tsPRBean.setWorkFlag(PRBean.ALLDONE);
      tsPRBean.setReportText(doneText);
      return tsPRBean;
    }else if (TSUtil.TSFLAG_TSREFUSED.equals(tsflag)){
      String refusedText = this.callbackWhenTSRefused(tsid,trc);
      PRBean tsPRBean = new PRBean() ;
      tsPRBean.setWorkFlag(PRBean.NOTHINGDONE);
      tsPRBean.setReportText(refusedText);
      return tsPRBean;
    }else{
      // Any other flag, including a missing one, is treated as an invalid reply. No callback runs
      // in that case.
      throw new AppException("调用服务名为["+serviceName+"]，方法名为["+serviceMethod+"]的服务失败：返回结果不合法,返回结果只能为"+TSUtil.TSFLAG_TSDONE+"或"+TSUtil.TSFLAG_TSREFUSED);
    }
  }
  
}
