/*
 * Finds the implementation class for a bus operation in the dwlesb.serviceregistry table through
 * the framework Sql and DataStore helpers. Each call runs one query, and nothing is cached.
 * getServiceClass matches on service and operation name together and returns the class and
 * availability flag. getServiceClassByOperationName matches on operation name alone and also
 * returns the stored method name.
 */
package com.solvovex.lesb.serviceengine;

import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.exception.LESBException;

/**
 * <p>
 * 服务注册类
 * </p>
 */
public class ServiceRegistry {

    /**
     * 其功能为：根据servicename和operationName查找ServiceClass,每个都同时得满足才能查到。每条记录的这两个查到的同时，说明是同一条记录
     *
     * @param serviceName
     * @param operationname
     * @throws LESBException
     */
    public static ServiceClass getServiceClass(String serviceName, String operationname)
            throws LESBException {
        ServiceClass svcls = new ServiceClass();

        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("select serviceclass,");
            sqlStr.append("       availableflag");
            sqlStr.append("  from dwlesb.serviceregistry ");
            // Both names are bound as parameters, and a row must match both to be found.
            sqlStr.append(" where servicename=? and operationname = ? ");

            Sql sql = new Sql();
            sql.setSql(sqlStr.toString());
            sql.setString(1, serviceName);
            sql.setString(2, operationname);

            DataStore vds = sql.executeQuery();
            // No matching row is reported as an unconfigured service instead of returning an empty
            // ServiceClass.
            if (vds.rowCount() <= 0) {
                throw new LESBException("当前应用系统没有配置服务名为[" + serviceName + "]，操作名为[" + operationname
                        + "]的服务");
            }

            // Only row 0 is read. There is no ORDER BY, so if several rows match, the one the
            // query returns first wins.
            svcls.setClassName(vds.getString(0, "serviceclass"));
            svcls.setAvailableflag(vds.getString(0, "availableflag"));

            return svcls;
        } catch (Exception e) {
            // Every failure, including the not-configured exception above, is rewrapped as a new
            // LESBException that keeps only the message text.
            throw new LESBException(e.getMessage());
        }
    }

    /**
     * 根据接口名【操作名】查找ServiceClass, 获取调用类的类名和方法
     * @param operationname
     * @throws LESBException
     */
    public static ServiceClass getServiceClassByOperationName(String operationname)
            throws LESBException {
        ServiceClass svcls = new ServiceClass();

        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("select serviceclass,");
            sqlStr.append("       servicemethod,");
            sqlStr.append("       availableflag");
            sqlStr.append("  from dwlesb.serviceregistry ");
            // Operation name alone is the key, so the same operation name under different services
            // matches more than one row.
            sqlStr.append(" where operationname = ? ");

            Sql sql = new Sql();
            sql.setSql(sqlStr.toString());
            sql.setString(1, operationname);

            DataStore vds = sql.executeQuery();
            if (vds.rowCount() <= 0) {
                throw new LESBException("当前应用系统没有配置接口名【操作名】为[" + operationname + "]的业务接口");
            }
            svcls.setClassName(vds.getString(0, "serviceclass"));
            // This lookup fills the method name from the table, unlike getServiceClass.
            svcls.setMethodName(vds.getString(0, "servicemethod"));
            svcls.setAvailableflag(vds.getString(0, "availableflag"));
            return svcls;
        } catch (Exception e) {
            throw new LESBException(e.getMessage());
        }
    }
}
