/*
 * Plain bean for a service address as the bus returns it: URL, namespace and protocal, each set
 * and read through its own accessor pair with no checks.
 */
package com.solvovex.lesb;

/**
 * 服务地址信息：总线返回的服务url、命名空间和协议（ServiceWSDLHandler负责与XML互转）。
 */
public class ServiceWSDL {
	private String url;
	private String nameSpace;
	private String protocal;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getProtocal() {
		return protocal;
	}

	public void setProtocal(String protocal) {
		this.protocal = protocal;
	}
}
