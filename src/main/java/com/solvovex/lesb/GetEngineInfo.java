/*
 * Serves two queries about the running engine as service methods on an SIO subclass. gEngineInfo
 * copies values from the shared AppInstanceConfig into a DataObject, one key per setting, and
 * leaves out the keystore passwords. gEngineService reads every row of the service registry table
 * through the inherited sql object. It then keeps only the rows whose adapter class can be loaded
 * and has a public method with the registered name, and returns them under "vds".
 */
package com.solvovex.lesb;

import com.solvovex.framework.util.CurrentUser;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.lesb.workFlow.SIO;

import java.lang.reflect.Method;

/**
 * ☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆
 * 【程序功能】：1、取运行时未直接包含在lesbapi中的系统配置参数。2、取服务注册表信息
 * ☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆
 **/
public class GetEngineInfo extends SIO{
	/**
	 * Builds a user with the fixed id "anonymous" and a display name, setting nothing else on it.
	 */
	private CurrentUser genAnonymousUser(){
		CurrentUser cuser = new CurrentUser();
		cuser.setUserid("anonymous");
		cuser.setUsername("匿名");
		return cuser;
	}
	/**
	 * The para argument is ignored; each key in the result matches the setting's getter name, and
	 * unset string settings are put as null.
	 */
	public DataObject gEngineInfo(DataObject para) throws Exception{			
		DataObject ret = new DataObject();
		//esb类型
		String lesbType=AppInstanceConfig.getInstance().getLesbType(); 
		ret.put("lesbType", lesbType);
		//esb版本
		String lesbVersion=AppInstanceConfig.getInstance().getLesbVersion(); 
		ret.put("lesbVersion", lesbVersion);
		//系统实例标识
		String appInstanceId=AppInstanceConfig.getInstance().getAppInstanceId(); 
		ret.put("appInstanceId", appInstanceId);
		//uddi地址
		String uddiaddress=AppInstanceConfig.getInstance().getUddiaddress(); 
		ret.put("uddiaddress", uddiaddress);
		//是否允许网络通信
		boolean netAble=AppInstanceConfig.getInstance().isNetAble(); 
		ret.put("netAble", netAble);
		//是否允许消息通信
		boolean msgAble=AppInstanceConfig.getInstance().isMsgAble(); 
		ret.put("msgAble", msgAble);
		//是否允许开发模式
		boolean esbdebug=AppInstanceConfig.getInstance().isEsbdebug(); 
		ret.put("esbdebug", esbdebug);
		//发送请求时使用HttpClient
		boolean netReuseHttpClient=AppInstanceConfig.getInstance().isNetReuseHttpClient(); 
		ret.put("netReuseHttpClient", netReuseHttpClient);
		//消息服务器列表
		String jmsserver=AppInstanceConfig.getInstance().getJmsserver(); 
		ret.put("jmsserver", jmsserver);
		//目的系统实例列表
		String appidList=AppInstanceConfig.getInstance().getAppidList(); 
		ret.put("appidList", appidList);
		//接收方收到消息后，是否保存消息
		boolean isSaveMsgNewsHis=AppInstanceConfig.getInstance().isSaveMsgNewsHis(); 
		ret.put("isSaveMsgNewsHis", isSaveMsgNewsHis);
		//基于SSL通信证书
		String keystore_path=AppInstanceConfig.getInstance().getKeystore_path(); 
		ret.put("keystore_path", keystore_path);
		//基于SSL通信证书
		String trustkeystore_path=AppInstanceConfig.getInstance().getTrustkeystore_path(); 
		ret.put("trustkeystore_path", trustkeystore_path);
		
		
		return ret;
	}
	
	/**
	 * 取SERVICEREGISTRY数据，只保留服务类及方法可加载的记录。
	 * @param para
	 * 	不需要任何参数
	 * @return DataObject
	 * 	vds中的字段列表如下：
	 * 	servicename	服务名称
	 * 	operationname 服务方法名
	 * 	serviceclass 执行服务方法的serviceadapter类名
	 * 	servicemethod 服务方法名
	 * 	availableflag 是否启用
	 * 	remarks 备注
	 */
	public DataObject gEngineService(DataObject para) throws Exception {
		// The query has no WHERE clause, so disabled rows are read too; availableflag is returned
		// but not used to filter.
		StringBuffer sqlBF = new StringBuffer();
		DataStore ds=new DataStore();
		sqlBF.append("select p.servicename, p.operationname, p.serviceclass, p.servicemethod,p.availableflag,p.remarks");
		sqlBF.append("  from dwlesb.SERVICEREGISTRY p ");		
		sql.setSql(sqlBF.toString());
		ds = sql.executeQuery();
		
		DataStore dsnew = new DataStore();
		// Each row is kept only if checkClassAndMethod passes; for example, serviceclass
		// ServiceAdapterImpl with servicemethod invokeService survives only when that class is on
		// the classpath.
		for(int i=0;i<ds.rowCount();i++){
			String serviceclass=ds.getString(i, "serviceclass");
			String servicemethod=ds.getString(i, "servicemethod");
			if(checkClassAndMethod(serviceclass,servicemethod)){
				dsnew.addRow(ds.getRow(i));
			}
		}
		
		DataObject rdo = new DataObject();
		rdo.put("vds", dsnew);
		return rdo;
	}
	
	/**
	 * Uses getMethods, which lists public methods including inherited ones, and matches by name
	 * only, so any overload counts. Any Exception, such as a class not found or a null name,
	 * yields false, but Errors raised while loading or initializing the class propagate.
	 */
	private boolean checkClassAndMethod(String className,String methodName){
		boolean flag=false;
		try {
			Class<?> invokeClass = Class.forName(className);
			Method methods[]=invokeClass.getMethods();
			for(int i=0;i<methods.length;i++){
				if(methodName.equals(methods[i].getName())){
					flag=true;
					break;
				}
			} 
		} catch (Exception e) {
		}		
		return flag;
	}
	/**
	 * Prints whether the named adapter class and method pass the check.
	 */
	public static void main(String[] arg){
		GetEngineInfo a=new GetEngineInfo();
		System.out.print(a.checkClassAndMethod("com.solvovex.lesb.serviceprovider.ServiceAdapterImpl","invokeService"));
	}
}
