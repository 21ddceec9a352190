/*
 * Holds the runtime settings of one bus instance in a single lazily created object that other code
 * reads through getInstance(). The settings cover the instance's identity and version strings, the
 * lookup address, switches for network and message-queue communication, debug and logging, HTTP
 * client reuse, the message server and target instance lists, and SSL keystore locations and
 * passwords. Every setter stores its argument unchecked, so a getter returns exactly what was last
 * set, or the default or null if nothing was.
 */
package com.solvovex.lesb;

/**
 * ☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆
 * [程序功能]：系统配置参数。该类提供配置系统运行时的多个配置参数的功能。
 * [函数列表]：getInstance()	返回AppInstanceConfig类的实例
 * 			      setAppInstanceId(String appInstanceId)	设置系统实例的id
 * 			      getAppInstanceId()	返回系统实例的id
 * 				  setUddiaddress(String uddiaddress)	设置uddi地址
 * 				  getUddiaddress()	返回uddi地址
 * 				  isNetAble()	返回系统是否可以通过互联网跟其他系统实例通信
 * 				  isMsgAble()	返回系统是否可以接收消息队列中过来的消息
 * 				  isEsbdebug()	返回系统是否允许打印调试信息
 * 				  setNetAble(boolean enableNet)	设置系统是否允许跟其他系统实例进行通信
 * 				  setMsgAble(boolean enableMsg)	设置系统是否允许接收消息队列中的消息
 * 				  setEsbdebug(boolean enableDebug)	设置系统是否允许打印调试信息
 * 				  getKeystore_path()	获取SSL请求时发送请求方证书和私钥（证书库）的路径
 * 				  getKeystore_password()	获取SSL连接时，进入请求方证书库的密码
 * 				  getTrustkeystore_path()	获取SSL连接时，请求方接收SSL服务方发送过来的证书，保存该证书的证书库的路径。
 * 				  getTrustkeystore_password()	获取SSL连接时，进入请求方SSL证书库的密码
 * 				 setKeystore_path(String keystore_path)	设置SSL请求时发送请求方证书和私钥（证书库）的路径
 * 				 setKeystore_password(String keystore_password)	设置SSL连接时，进入请求方证书库的密码
 * 				 setTrustkeystore_path(String trustkeystore_path)	设置SSL连接时，请求方接收SSL服务方发送过来的证书，保存该证书的证书库的路径。
 * 				 setTrustkeystore_password(String trustkeystore_password)	设置SSL连接时，进入请求方SSL证书库的密码
 *               getLesbType() 获得esb的类型 
 *               getLesbVersion() 获得esb的版本号
 *               isNetReuseHttpClient() 发送请求时使用HttpClient
 *               setNetReuseHttpClient(boolean netRuHttpClient) 设置请求使用HttpClient
 *               getAppidList() 获得目的系统实例的列表
 *               setAppidList(String appidList) 设置目的系统实例的列表
 *
 * ☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆
 **/

public class AppInstanceConfig {

	private String lesbType="seflesb";//esb的类型
	private String lesbVersion="1.5.5";//esb的版本号
	private String appInstanceId;
	private String uddiaddress;
	
	/**
	 * Network communication is on by default, while message-queue receiving, debug output and HTTP
	 * client reuse start off until a setter turns them on.
	 */
	private boolean netAble = true;
	private boolean msgAble = false;
	private boolean esbdebug =false;
	private boolean netReuseHttpClient = false;
	
	/**
	 * Kept as one string, so any splitting of the server list or the instance id list into entries
	 * is left to the caller.
	 */
	private String jmsserver;//消息服务器的地址列表
	private String appidList; //目的系统实例id列表
	private boolean isSaveMsgNewsHis=true;//接收方收到消息后，是否保存消息
	
	/**
	 * The keystore and truststore path and password fields start as null, so code building SSL
	 * settings must handle them being unset.
	 */
	private String keystore_path;
	private String keystore_password;
	private String trustkeystore_path;
	private String trustkeystore_password;
	/**
	 * Logging is off by default and, like the other flags, changes only through its setter.
	 */
	private boolean esblog =false;
	private boolean dwpspproxyenable=false;
	/**
	 * Starts as an empty string rather than null, so the getter returns a non-null value unless
	 * null is passed to the setter.
	 */
	private String dwpspproxylicenseKey="";
	
	/**
	 * The shared instance: it stays null until the first getInstance() call and is public, so code
	 * outside can read it directly.
	 */
	public static AppInstanceConfig appInstanceConfig = null;
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards, so settings
	 * written by one caller are seen by every later caller.
	 */
	public static AppInstanceConfig getInstance(){
		if(appInstanceConfig==null){
			appInstanceConfig = new AppInstanceConfig();
		}
		return appInstanceConfig;
	}
	
	public String getAppInstanceId() {
		return appInstanceId;
	}
	public void setAppInstanceId(String appInstanceId) {
		this.appInstanceId = appInstanceId;
	}
	public String getUddiaddress() {
		return uddiaddress;
	}
	public void setUddiaddress(String uddiaddress) {
		this.uddiaddress = uddiaddress;
	}
	
	public boolean isNetAble() {
		return netAble;
	}
	public void setNetAble(boolean netAble) {
		this.netAble = netAble;
	}
	
	public boolean isNetReuseHttpClient() {
		return netReuseHttpClient;
	}
	public void setNetReuseHttpClient(boolean netReuseHttpClient) {
		this.netReuseHttpClient = netReuseHttpClient;
	}
	
	public String getJmsserver() {
		return jmsserver;
	}
	public void setJmsserver(String jmsserver) {
		this.jmsserver = jmsserver;
	}
	public String getAppidList() {
		return appidList;
	}
	public void setAppidList(String appidList) {
		this.appidList = appidList;
	}
	public boolean isSaveMsgNewsHis() {
		return isSaveMsgNewsHis;
	}
	public void setSaveMsgNewsHis(boolean isSaveMsgNewsHis) {
		this.isSaveMsgNewsHis = isSaveMsgNewsHis;
	}
	public boolean isMsgAble() {
		return msgAble;
	}
	public void setMsgAble(boolean msgAble) {
		this.msgAble = msgAble;
	}
	public boolean isEsbdebug() {
		return esbdebug;
	}
	public void setEsbdebug(boolean esbdebug) {
		this.esbdebug = esbdebug;
	}
	
	public String getKeystore_path() {
		return keystore_path;
	}

	public void setKeystore_path(String keystore_path) {
		this.keystore_path = keystore_path;
	}

	public String getKeystore_password() {
		return keystore_password;
	}

	public void setKeystore_password(String keystore_password) {
		this.keystore_password = keystore_password;
	}

	public String getTrustkeystore_path() {
		return trustkeystore_path;
	}

	public void setTrustkeystore_path(String trustkeystore_path) {
		this.trustkeystore_path = trustkeystore_path;
	}

	public String getTrustkeystore_password() {
		return trustkeystore_password;
	}

	public void setTrustkeystore_password(String trustkeystore_password) {
		this.trustkeystore_password = trustkeystore_password;
	}
	
	public String getLesbType() {
		return lesbType;
	}

	public void setLesbType(String lesbType) {
		this.lesbType = lesbType;
	}

	public String getLesbVersion() {
		return lesbVersion;
	}

	public void setLesbVersion(String lesbVersion) {
		this.lesbVersion = lesbVersion;
	}

	public boolean isDwpspproxyenable() {
		return dwpspproxyenable;
	}

	/**
	 * Only stores the flag; nothing in this class reads it or ties it to the license key.
	 */
	public void setDwpspproxyenable(boolean dwpspproxyenable) {
	
		this.dwpspproxyenable = dwpspproxyenable;
	}

	public String getDwpspproxyLicenseKey() {
		return dwpspproxylicenseKey;
	}

	public void setDwpspproxyLicenseKey(String dwpspproxylicenseKey) {
		this.dwpspproxylicenseKey = dwpspproxylicenseKey;
	}

	public boolean isEsblog() {
		return esblog;
	}

	public void setEsblog(boolean esblog) {
		this.esblog = esblog;
	}
	
	
	
}
