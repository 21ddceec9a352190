/*
 * Resolves a service and operation name to an implementation class and runs it through
 * ServiceAdapter, returning the XML result. The class comes from ServiceClassConfig when that
 * config is enabled; otherwise it comes from the registry table through ServiceRegistry. Any
 * LESBException raised during lookup or execution is not thrown on: ServiceExceptionHandler turns
 * it into the returned string. With the esbdebug flag on, lookup and execution are each timed and
 * logged.
 */
package com.solvovex.lesb.serviceengine;

import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceprovider.ServiceAdapter;
import com.solvovex.lesb.util.ServiceClassConfig;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class ServiceProxy {
    private Logger logger = Logger.getLogger(this.getClass());

    public ServiceProxy() {
    }

    public String invokeService(String serviceName, String operationName, String xmlPara) {
        String xmlResult = "";

        try {
            long longtime = 0;
            // longtime stays 0 unless debug is on, and it is read only by the debug logging.
            if (AppInstanceConfig.getInstance().isEsbdebug()) {
                longtime = System.currentTimeMillis();
                logger.info("开始从数据库中, 查询服务【" + serviceName + "】,操作名【" + operationName + "】的执行类执行方法,时间为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(longtime));
            }
            ServiceClass svcls;
            ServiceClassConfig config = ServiceClassConfig.getInstance();
            if (config.getEnable()) {
                svcls = new ServiceClass();
                // Entries from the config file are marked available with "1" so they pass the
                // availability check below.
                svcls.setAvailableflag("1");
                String className = config.getServiceClass(serviceName, operationName);

                // A null or empty mapping means the operation is not configured for this
                // application.
                if (className == null || className.equals("")) {
                    throw new LESBException("当前应用系统没有配置服务名为[" + serviceName + "]，操作名为[" + operationName + "]的服务");
                }

                svcls.setClassName(className);
            } else {
                svcls = ServiceRegistry.getServiceClass(serviceName, operationName);
            }

            if (svcls == null) {
                throw new LESBException("服务调用类不存在!");
            } else {
                if (AppInstanceConfig.getInstance().isEsbdebug()) {
                    long endlongtime = System.currentTimeMillis();
                    logger.info("结束从数据库中, 查询服务【" + serviceName + "】,操作名【" + operationName + "】的执行类执行方法,时间为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endlongtime) + "耗时:" + (endlongtime - longtime) + "ms");
                }
                // Neither lookup path used here sets the method, so the operation name is used as
                // the method name to invoke.
                svcls.setMethodName(operationName);
                // Only the exact string "1" counts as available. A null or any other flag value is
                // rejected.
                if (!"1".equals(svcls.getAvailableflag())) {
                    throw new LESBException("当前服务不可用,暂未开放");
                } else {
                    if (AppInstanceConfig.getInstance().isEsbdebug()) {
                        longtime = System.currentTimeMillis();
                        logger.info("开始执行服务类【" + svcls.getClassName() + "】方法【" + svcls.getMethodName() + "】,时间为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(longtime));
                    }

                    ServiceAdapter serviceAdapter = new ServiceAdapter();
                    xmlResult = serviceAdapter.invokeService(svcls, xmlPara);
                    if (AppInstanceConfig.getInstance().isEsbdebug()) {
                        long endlongtime = System.currentTimeMillis();
                        logger.info("结束执行服务类【" + svcls.getClassName() + "】方法【" + svcls.getMethodName() + "】,时间为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endlongtime) + "耗时:" + (endlongtime - longtime) + "ms");
                    }
                    return xmlResult;
                }
            }
        } catch (LESBException e) {
            // The exception becomes a returned string, so a caller must read the result text to
            // detect failure.
            return ServiceExceptionHandler.handleException(e);
        }
    }
}
