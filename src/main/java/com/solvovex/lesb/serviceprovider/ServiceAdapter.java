/*
 * Runs a service call named by a ServiceClass, choosing the path by which of SIO, TIO or OTO the
 * named class can be assigned to, and passes along the request XML parsed into a DataObject.
 * invokeService loads the class, parses the request and hands off to invokeSIO, invokeTIO or
 * invokeOTO; each of these ends in parseResult, which stamps the reply with error code 0 and turns
 * it back into XML. Failures are wrapped into LESBException so callers see a single exception
 * type, and most are logged first. In the TIO and OTO paths the method name "getTsid" goes to
 * TSEngine instead of the provider class, and getTsid offers the same lookup directly.
 */
package com.solvovex.lesb.serviceprovider;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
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

public class ServiceAdapter {
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * The class name must be fully qualified because Class.forName resolves it. The checks run in
	 * the order SIO, TIO, OTO, so a class assignable to more than one type takes the first match.
	 * A class matching none of them raises LESBException.
	 */
	public String invokeService(ServiceClass svcls, String para)
			throws LESBException {

		String className = svcls.getClassName();
		String methodName = svcls.getMethodName();
		try {
			Class<?> invokeClass = Class.forName(className);//带包名
			// Parsing comes after the class lookup, so an unknown class fails with
			// ClassNotFoundException before the XML is read. Bad XML raises AppException, caught
			// below.
			DataObject paraObj = XMLUtil.xmlStringToDataObject(para);//xml request
			if (SIO.class.isAssignableFrom(invokeClass)) {//Sio
				return invokeSIO(className, methodName, paraObj);
			}
			
			if (TIO.class.isAssignableFrom(invokeClass)) {//Tio
				return invokeTIO(className, methodName, paraObj);
			}

			if (OTO.class.isAssignableFrom(invokeClass)) {//Oto
				return invokeOTO(className, methodName, paraObj);
			}
			
			throw new LESBException("调用服务【" + className + "】不是SIO或TIO");
			
		} catch (ClassNotFoundException e) {
			logger.error("调用服务时出错:找不到相应处理类", e);
			throw new LESBException("调用服务时出错:找不到相应处理类"
					+ e.getMessage(), e);
		} catch (AppException e) {
			logger.error("调用服务程序出错", e);
			// Only the AppException's cause is kept as the new exception's cause, not the
			// AppException itself.
			throw new LESBException("调用服务程序出错" + e.getMessage(), e
					.getCause());
		}
	}

	/**
	 * Builds the provider through SIO.newSIO and calls doMethod with the method name and the whole
	 * request. A null reply is rejected. Reflection failures are caught one by one, so each gets
	 * its own message.
	 */
	private String invokeSIO(String className, String methodName,
			DataObject para) throws LESBException {
		try {

			SIO serverSIO = SIO.newSIO(className);
			
			DataObject result=serverSIO.doMethod(methodName, para);
			if(result==null){
				throw new LESBException("服务提供函数返回值为null");
			}
			return parseResult(result);
		} catch (ClassNotFoundException e) {
			logger.error("调用服务时出错:找不到相应处理类", e);
			throw new LESBException("调用服务时出错:找不到相应处理类"
					+ e.getMessage(), e);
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
			throw new LESBException("调用服务时出错:找不到相应处理函数"
					+ e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			logger.error("调用服务程序出错", e);
			// The provider's own exception arrives wrapped in InvocationTargetException and is
			// unwrapped here.
			if (e.getCause() instanceof AppException) {
				AppException ae = (AppException) e.getCause();

				// A positive error code from the provider is carried into the LESBException. Zero
				// or a negative code falls back to the constructor without a code.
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
		} catch (BusinessException e) {
			// Unlike the other cases, this one is not logged. It is tagged with
			// ExceptionCode.ApplicationError.
			throw new LESBException(ExceptionCode.ApplicationError, e.getMessage(),e);
		} catch (Exception e) {
			logger.error("调用服务【" + className + "】", e);
			throw new LESBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Loads TSEngine by its fixed name and makes a new instance on each call. It then calls
	 * getTsid(DataObject) reflectively and serializes the reply. Errors such as
	 * ClassNotFoundException, NoSuchMethodException and InvocationTargetException have no catch of
	 * their own and land in the generic Exception catch.
	 */
	public String getTsid(DataObject para) throws LESBException {
		try {
			Class<?> tsEngineClass = Class.forName("com.solvovex.lesb.workFlow.TSEngine");
			Method method = tsEngineClass.getDeclaredMethod("getTsid", new Class[]{DataObject.class});
			// newInstance needs an accessible no-argument constructor. If it fails, the generic
			// catch handles it.
			TSEngine tsEngine = (TSEngine) tsEngineClass.newInstance();
			DataObject result = (DataObject)method.invoke(tsEngine, new Object[]{para});
			return parseResult(result);
		} catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		}catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		}  catch (AppException e) {
			logger.error("解析数据出错", e);
			throw new LESBException("解析数据出错" + e.getMessage(), e);
		} catch (ClassCastException e) {
			logger.error("获取TSID的实现类应该为[com.solvovex.lesb.workFlow.TSEngine]", e);
			throw new LESBException("获取TSID的实现类应该为[com.solvovex.lesb.workFlow.TSEngine]"
					+ e.getMessage(), e);
		} 
		catch (Exception e) {
			logger.error("获取TSID", e);
			throw new LESBException("获取TSID"+ e.getMessage(), e);
		}
	}

	/**
	 * For "getTsid", the whole request goes to TSEngine. Any other method needs non-empty "tsid"
	 * and "tac" fields. Only className, methodName, tsid and tac reach TSUtil.doTIO, so other
	 * request fields are not passed on.
	 */
	private String invokeTIO(String className, String methodName,
			DataObject para) throws LESBException {
		DataObject result = null;
		try {
			if("getTsid".equals(methodName)){
				Class<?> tsEngineClass = Class.forName("com.solvovex.lesb.workFlow.TSEngine");
				Method method = tsEngineClass.getDeclaredMethod("getTsid", new Class[]{DataObject.class});
				TSEngine tsEngine = (TSEngine) tsEngineClass.newInstance();
				result = (DataObject)method.invoke(tsEngine, new Object[]{para});
			}else{
				String tsid=para.getString("tsid");
				String tac=para.getString("tac");
				// tsid is checked before tac. A request with tsid "" and no tac therefore reports
				// only the tsid error.
				if(tsid==null||"".equals(tsid)){
					throw new LESBException("调用服务出错：调用doTIO时，参数tsid不能为空");
				}
				if(tac==null||"".equals(tac)){
					throw new LESBException("调用服务出错：调用doTIO时，参数tac不能为空");
				}
				result=TSUtil.doTIO(className,methodName,tsid, tac);
				if(result==null){
					throw new LESBException("服务提供函数返回值为null");
				}
			}
			return parseResult(result);
		} catch (BusinessException e){
			throw new LESBException("调用服务时出错:"+e.getMessage(), e);
		}catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		}catch (IllegalArgumentException e) {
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
			throw new LESBException("调用服务【" + className + "】"+ e.getMessage(), e);
		}
		

	}
	
	//Oto
	private String invokeOTO(String className, String methodName,
			DataObject para) throws LESBException {
		// Follows invokeTIO step for step, except that TSUtil.doOTO is given no method name. Here
		// methodName only decides whether the getTsid branch runs.
		DataObject result = null;
		try {
			if("getTsid".equals(methodName)){
				Class<?> tsEngineClass = Class.forName("com.solvovex.lesb.workFlow.TSEngine");
				Method method = tsEngineClass.getDeclaredMethod("getTsid", new Class[]{DataObject.class});
				TSEngine tsEngine = (TSEngine) tsEngineClass.newInstance();
				result = (DataObject)method.invoke(tsEngine, new Object[]{para});
			}else{
				String tsid=para.getString("tsid");
				String tac=para.getString("tac");
				if(tsid==null||"".equals(tsid)){
					throw new LESBException("调用服务出错：调用doTIO时，参数tsid不能为空");
				}
				if(tac==null||"".equals(tac)){
					throw new LESBException("调用服务出错：调用doTIO时，参数tac不能为空");
				}
				// The tsid and tac checks above must pass first, or LESBException is thrown before
				// doOTO runs.
				result=TSUtil.doOTO(className,tsid, tac);
				if(result==null){
					throw new LESBException("服务提供函数返回值为null");
				}
			}
			return parseResult(result);
		} catch (BusinessException e){
			throw new LESBException("调用服务时出错:"+e.getMessage(), e);
		}catch (SecurityException e) {
			logger.error("调用服务时出错:非安全访问", e);
			throw new LESBException("调用服务时出错:非安全访问" + e.getMessage(), e);
		}catch (IllegalArgumentException e) {
			logger.error("调用服务时出错:参数不正确", e);
			throw new LESBException("调用服务时出错:参数不正确" + e.getMessage(), e);
		}  catch (AppException e) {
			logger.error("解析数据出错", e);
			throw new LESBException("解析数据出错" + e.getMessage(), e);
		} catch (ClassCastException e) {
			logger.error("调用服务【" + className + "】不是OTO", e);
			throw new LESBException("调用服务【" + className + "】不是OTO"
					+ e.getMessage(), e);
		} catch (Exception e) {
			logger.error("调用服务【" + className + "】", e);
			throw new LESBException("调用服务【" + className + "】"+ e.getMessage(), e);
		}
		

	}

	// marks the result with error code 0 and serializes it to XML
	private String parseResult(DataObject vdo) throws AppException {
		// Only the success paths reach this point, because every error above is thrown first. A
		// code of 0 in the reply therefore means the call finished without an exception.
		vdo.put("_lesb__errcode_", 0);
		return XMLUtil.DataObjectToXmlString(vdo);
	}

	
}
