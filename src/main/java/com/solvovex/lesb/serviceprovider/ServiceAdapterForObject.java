/*
 * Routes a service call described by a ServiceClass to a provider, choosing the path by which of
 * the SIO, TIO or OTO interfaces the named class is assignable to. invokeService loads the class
 * by name and passes the class name, method name and parameter object to the matching private
 * helper. SIO providers receive the whole parameter object. TIO and OTO providers are run through
 * TSUtil with only the tsid and tac fields, except that method name getTsid goes to a new TSEngine
 * through reflection. Every helper turns any failure into a LESBException, logging most of them
 * first.
 */
package com.solvovex.lesb.serviceprovider;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceengine.ServiceClass;
import com.solvovex.lesb.util.TSUtil;
import com.solvovex.lesb.workFlow.OTO;
import com.solvovex.lesb.workFlow.SIO;
import com.solvovex.lesb.workFlow.TIO;
import com.solvovex.lesb.workFlow.TSEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * 负责完成服务的提供和服务的调用
 */
public class ServiceAdapterForObject {
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * 调用服务
	 * 
	 * @param svcls
	 *            服务类
	 * @param paraObj
	 *            参数
	 * @return 返回值
	 * @throws LESBException
	 */
	public DataObject invokeService(ServiceClass svcls, DataObject paraObj)
			throws LESBException {

		String className = svcls.getClassName();// 类名
		String methodName = svcls.getMethodName();// 方法名
		try {
			// Loading the class here only picks the branch; each helper names the class again by
			// string. SIO is tested first, so a class implementing both SIO and TIO runs as SIO.
			Class invokeClass = Class.forName(className);

			if (SIO.class.isAssignableFrom(invokeClass)) {// 如果这个类实现了SIO接口
				return invokeSIO(className, methodName, paraObj);
			} else if (TIO.class.isAssignableFrom(invokeClass)) {// 如果这个类实现了TIO接口
				return invokeTIO(className, methodName, paraObj);
			} else if (OTO.class.isAssignableFrom(invokeClass)) {// 如果这个类实现了OTO接口
				return invokeOTO(className, methodName, paraObj);
			} else {
				// A class implementing none of the three interfaces ends here; this LESBException
				// is outside the catch below and reaches the caller as thrown.
				throw new LESBException("调用服务【" + className + "】不是SIO或TIO");
			}
		} catch (ClassNotFoundException e) {
			logger.error("调用服务时出错:找不到相应处理类", e);
			throw new LESBException("调用服务时出错:找不到相应处理类" + e.getMessage(), e);
		}
	}

	private DataObject invokeSIO(String className, String methodName,
			DataObject para) throws LESBException {
		SIO serverSIO = null;
		try {

			// These checked exceptions are caught below, so newSIO and doMethod between them must
			// declare them; each is mapped to its own message prefix.
			serverSIO = SIO.newSIO(className);
			DataObject result = serverSIO.doMethod(methodName, para);

			// A null result counts as a failure, so this path never returns null. The
			// LESBException raised inside the try is caught by a clause below, at worst the final
			// Exception clause, and wrapped again.
			if (result == null) {
				throw new LESBException("服务提供函数返回值为null");
			} else {
				return result;
			}
		} catch (ClassNotFoundException e) {
			logger.error("调用服务时出错:找不到相应处理类", e);
			throw new LESBException("调用服务时出错:找不到相应处理类" + e.getMessage(), e);
		} catch (InstantiationException e) {
			logger.error("调用服务时出错:实例化失败", e);
			throw new LESBException("调用服务时出错:实例化失败" + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			logger.error("调用服务时出错:非法访问", e);
			throw new LESBException("调用服务时出错:非法访问" + e.getMessage(), e);
		} catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			logger.error("调用服务时出错:找不到相应处理函数", e);
			throw new LESBException("调用服务时出错:找不到相应处理函数" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			logger.error("调用服务程序出错", e);
			// The provider's own exception is the cause of the InvocationTargetException. An
			// AppException with a positive code keeps that code: code 1001 gives
			// LESBException(1001, ...). A code of zero or less uses the constructor without a
			// code.
			if (e.getCause() instanceof AppException) {
				AppException ae = (AppException) e.getCause();
				if (ae.getErrorCode() > 0) {
					throw new LESBException(ae.getErrorCode(), "调用服务程序出错"
							+ ae.getMessage(), ae);
				} else {
					throw new LESBException("调用服务程序出错" + ae.getMessage(), ae);
				}
			} else {
				throw new LESBException("调用服务程序出错"
						+ e.getCause().getMessage(), e.getCause());
			}
		} catch (AppException e) {
			logger.error("解析数据出错", e);
			throw new LESBException("解析数据出错" + e.getMessage(), e);
		} catch (ClassCastException e) {
			logger.error("调用服务【" + className + "】不是SIO", e);
			throw new LESBException("调用服务【" + className + "】不是SIO"
					+ e.getMessage(), e);
		} catch (com.solvovex.framework.exception.BusinessException e) {// 业务异常抛出自定义LESB异常
			throw new LESBException(ExceptionCode.ApplicationError, e
					.getMessage(), e);
		} catch (Exception e) {
			logger.error("调用服务【" + className + "】", e);
			throw new LESBException(e.getMessage(), e);
		}
	}

	/**
	 * 通过反射调用TSEngine的getTsid方法。
	 * 
	 * @param para
	 *            参数
	 * @return 返回值
	 * @throws LESBException
	 */
	public DataObject getTsid(DataObject para) throws LESBException {
		try {
			// getDeclaredMethod searches only TSEngine itself, so getTsid(DataObject) must be
			// declared directly on that class. newInstance needs a no-argument constructor; any
			// exception it raises lands in one of the catch clauses below.
			Class tsEngineClass = Class
					.forName("com.solvovex.lesb.workFlow.TSEngine");
			Method method = tsEngineClass.getDeclaredMethod("getTsid",
					new Class[] { DataObject.class });
			TSEngine tsEngine = (TSEngine) tsEngineClass.newInstance();
			return (DataObject) method.invoke(tsEngine,
					new Object[] { para });
		} catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		} catch (ClassCastException e) {
			logger.error("获取TSID的实现类应该为[com.solvovex.lesb.workFlow.TSEngine]", e);
			throw new LESBException(
					"获取TSID的实现类应该为[com.solvovex.lesb.workFlow.TSEngine]"
							+ e.getMessage(), e);
		} catch (Exception e) {
			logger.error("获取TSID", e);
			throw new LESBException("获取TSID" + e.getMessage(), e);
		}
	}

	/**
	 * 调用TIO服务；方法名为getTsid时改由TSEngine获取tsid，
	 * 否则要求参数中含有tsid和tac。
	 */
	private DataObject invokeTIO(String className, String methodName,
			DataObject para) throws LESBException {
		try {
			DataObject result = null;
			// Repeats the lookup in the public getTsid. Unlike the other branch, the result is not
			// null-checked, so a null from TSEngine is returned as is.
			if ("getTsid".equals(methodName)) {
				Class tsEngineClass = Class
						.forName("com.solvovex.lesb.workFlow.TSEngine");
				Method method = tsEngineClass.getDeclaredMethod("getTsid",
						new Class[] { DataObject.class });
				TSEngine tsEngine = (TSEngine) tsEngineClass.newInstance();
				result = (DataObject) method.invoke(tsEngine,
						new Object[] { para });
			} else {
				// Only tsid and tac are read from the parameters. A missing or empty value is
				// rejected before TSUtil is called, and that LESBException is caught and rewrapped
				// by a clause below.
				String tsid = para.getString("tsid");
				String tac = para.getString("tac");
				if (tsid == null || "".equals(tsid)) {
					throw new LESBException("调用服务出错：调用doTIO时，参数tsid不能为空");
				}
				if (tac == null || "".equals(tac)) {
					throw new LESBException("调用服务出错：调用doTIO时，参数tac不能为空");
				}
				result = TSUtil.doTIO(className, methodName, tsid, tac);

				if (result == null) {
					throw new LESBException("服务提供函数返回值为null");
				}
			}
			return result;
		} catch (com.solvovex.framework.exception.BusinessException e) {
			throw new LESBException("调用服务时出错:" + e.getMessage(), e);
		} catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		} catch (AppException e) {
			logger.error("解析数据出错", e);
			throw new LESBException("解析数据出错" + e.getMessage(), e);
		} catch (ClassCastException e) {
			logger.error("调用服务【" + className + "】不是TIO", e);
			throw new LESBException("调用服务【" + className + "】不是TIO"
					+ e.getMessage(), e);
		} catch (Exception e) {
			logger.error("调用服务【" + className + "】", e);
			throw new LESBException("调用服务【" + className + "】" + e.getMessage(), e);
		}
	}

	/**
	 * 调用OTO服务；方法名为getTsid时改由TSEngine获取tsid，
	 * 否则要求参数中含有tsid和tac。
	 */
	private DataObject invokeOTO(String className, String methodName,
			DataObject para) throws LESBException {
		// Same structure as invokeTIO; the only difference in the main branch is the TSUtil call.
		try {
			DataObject result = null;
			// getTsid takes the same TSEngine route as in invokeTIO, again with no null check on
			// the result.
			if ("getTsid".equals(methodName)) {
				Class tsEngineClass = Class
						.forName("com.solvovex.lesb.workFlow.TSEngine");
				Method method = tsEngineClass.getDeclaredMethod("getTsid",
						new Class[] { DataObject.class });
				TSEngine tsEngine = (TSEngine) tsEngineClass.newInstance();
				result = (DataObject) method.invoke(tsEngine,
						new Object[] { para });
			} else {
				String tsid = para.getString("tsid");
				String tac = para.getString("tac");
				if (tsid == null || "".equals(tsid)) {
					throw new LESBException("调用服务出错：调用doTIO时，参数tsid不能为空");
				}
				if (tac == null || "".equals(tac)) {
					throw new LESBException("调用服务出错：调用doTIO时，参数tac不能为空");
				}
				// doOTO receives no method name, so on this path the method name only decides
				// whether the getTsid branch is taken.
				result = TSUtil.doOTO(className, tsid, tac);
				if (result == null) {
					throw new LESBException("服务提供函数返回值为null");
				}
			}
			return result;
		} catch (com.solvovex.framework.exception.BusinessException e) {
			throw new LESBException("调用服务时出错:" + e.getMessage(), e);
		} catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		} catch (AppException e) {
			logger.error("解析数据出错", e);
			throw new LESBException("解析数据出错" + e.getMessage(), e);
		} catch (ClassCastException e) {
			logger.error("调用服务【" + className + "】不是OTO", e);
			throw new LESBException("调用服务【" + className + "】不是OTO"
					+ e.getMessage(), e);
		} catch (Exception e) {
			logger.error("调用服务【" + className + "】", e);
			throw new LESBException("调用服务【" + className + "】" + e.getMessage(), e);
		}
	}
}
