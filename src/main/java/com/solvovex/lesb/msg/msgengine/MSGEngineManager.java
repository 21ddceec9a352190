/*
 * Logs how often an engine method has been called. It names the caller from a freshly made stack
 * trace and prints the engine it was built with through that engine's toString.
 */
package com.solvovex.lesb.msg.msgengine;

import com.solvovex.lesb.exception.LESBException;

import org.apache.log4j.Logger;

public class MSGEngineManager {
	
	private Logger logger = Logger.getLogger(this.getClass());
	//记载Engine的调用统计情况
	private MSGEngine engine;
	
	
	public MSGEngineManager(MSGEngine engine) {
		this.engine = engine;
	}
	

	/**
	 * 统计目前各种方法被调用情况
	 * */
	public void countInvokeTimes(long count) throws LESBException {
		// Depth 2 skips getMethodName (index 0) and this method (index 1), so the log names
		// whoever called countInvokeTimes.
		String invoker = this.getMethodName(2);
		this.logger.info("统计目前被调用情况:Engine:" + this.engine + invoker + "共" + count + "次");
	}
	
	/**
	 * 返回调用本方法路径，本质时生成异常信息堆栈跟踪的第2空进行考量，
	 * 以上执行路径，参数deep决定如何获取调用路径的第几层，
	 * 本方法作为调用方法的第1层，那么调用本方法的方法时等价第2层
	 * @param deep 第几层调用
	 * @return
	 * @throws LESBException 
	 */
	public String getMethodName(int deep) throws LESBException{
		Throwable ex = new Throwable();
		StackTraceElement[] stackElements = ex.getStackTrace();
		// A JVM may return a shorter or even empty trace, so a depth past the end throws instead
		// of indexing out of range.
		if(stackElements != null && stackElements.length > deep) {
			StringBuffer methodName = new StringBuffer();
			methodName.append(stackElements[deep].getClassName())
			.append(".")
			.append(stackElements[deep].getMethodName());
			return methodName.toString();
		}else {
			throw new LESBException("在获取方法名绝对路径时出现错误!");
		}
	}

}
