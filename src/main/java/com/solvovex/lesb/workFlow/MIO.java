/*
 * Base for management-side transaction objects: it creates instances by class name or by class,
 * and runs named methods through the inherited doMethod with GlobalNames.DEFAULT_BIZ and a fixed
 * user from loadUserInfo.
 */
package com.solvovex.lesb.workFlow;

import com.solvovex.framework.common.GlobalNames;
import com.solvovex.framework.util.CurrentUser;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.workFlow.AbstractTrancationObject;

/**
 * Management Interaction Object 的缩写 该类是所有管理类接口的父类
 *
 */
public class MIO extends  AbstractTrancationObject {

	/**********************
	 *  返回MIO，工厂方法
	 * @param className MIO全类名
	 * @return MIO子类实例化
	 */
	public static MIO newMIO(String className) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// Needs a public no-arg constructor; reflection failures surface as the declared checked
		// exceptions.
		Class<MIO> classMHO = (Class<MIO>) Class.forName(className);
		/**
		 * 返回新建的MIO实例
		 */
		return classMHO.newInstance();
	}



	/**
	 * 	返回MIO对象
	 * @param clazz MIO类
	 * @return MIO实例化对象
	 */
	protected <T extends MIO> T newMIO(Class<T> clazz) {
		// Instantiation failures throw IllegalArgumentException with the cause.
		T clazzObj = null;
		try {
			clazzObj = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		/**
		 * 将实例化对象返回
		 */
		return clazzObj;
	}


	/**
	 * Final, so a subclass cannot change the business id or the user passed to the parent.
	 */
	public final DataObject doMethod(String pMethodName, DataObject para) throws Exception {
		return super.doMethod(GlobalNames.DEFAULT_BIZ, pMethodName, para, loadUserInfo());
	}

	/**
	 * A new user object is built on every call, always with id "dwmsg".
	 */
	private CurrentUser loadUserInfo() {
		CurrentUser user = new CurrentUser();
		user.setUserid("dwmsg");
		user.setUsername("消息处理");
		return user;
	}


}
