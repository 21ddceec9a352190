/*
 * Locates the bus (uddi) address and, through it, individual service endpoints. The main bus
 * address is kept in the shared AppInstanceConfig and is loaded lazily from dwlesb.uddiaddress the
 * first time it is needed. Per-esbid addresses and protocols come from dwlesb.uddiaddress_esbid.
 * Service endpoints are fetched by calling the bus's getServiceUrl operation through ClientAdapter
 * and deserializing the answer into a ServiceWSDL. ServiceClient reaches one instance through
 * getInstance.
 */
package com.solvovex.lesb.serviceengine;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.ServiceWSDL;
import com.solvovex.lesb.ServiceWSDLHandler;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceclient.ClientAdapter;

import org.apache.log4j.Logger;

/**
 * <p>
 * uddi
 * </p>
 */
public class UddiClient {
    /**
     * Namespace and operation name sent to the bus for endpoint lookups. Both can be changed
     * through the setters below.
     */
    private String uddiNameSpace = "http://uddi.solvovex.com";
    private String uddiServiceName = "getServiceUrl";
    /**
     * Captured once when the instance is built. The bus address is stored there, so this class and
     * any other user of the config see the same value.
     */
    private AppInstanceConfig appInstanceConfig = AppInstanceConfig.getInstance();
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * Lazily created shared instance. The field is public, so code can also replace it directly.
     */
    public static UddiClient uddiClient = null;

    /**
     *
     * 描述:以单例方式获取对象
     */
    public static UddiClient getInstance() {
        if (uddiClient == null) {
            uddiClient = new UddiClient();
        }
        return uddiClient;
    }


    /**
     * 设置业务总线地址
     *
     * @param uddiAddress 业务总线地址
     */
    public void setUddiAddress(String uddiAddress) {
        appInstanceConfig.setUddiaddress(uddiAddress);
    }

    /**
     * 获取存放在内存中的业务总线地址
     *
     * @return 返回业务总线地址
     */
    public String getUddiAddress() {

        // Only null triggers a load. If the load fails, null is returned and the next call tries
        // again, while an empty stored address is returned as is.
        if (appInstanceConfig.getUddiaddress() == null) {
            initUddiAddress();
        }
        return appInstanceConfig.getUddiaddress();
    }

    /**
     * 存放业务总线地址到内存中
     */
    public void initUddiAddress() {
        // Errors are logged and not thrown, so a failed load leaves the stored address unchanged.
        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("select uddiaddress");
            sqlStr.append("  from dwlesb.uddiaddress ");

            Sql sql = new Sql();
            sql.setSql(sqlStr.toString());
            DataStore vds = sql.executeQuery();
            // The table is expected to hold the address in its first row, and only that row is
            // read.
            if (vds.rowCount() <= 0) {
                throw new LESBException("数据库表【uddiaddress】中没有维护总线地址！");
            }
            String uddiAddress = vds.getString(0, "uddiaddress");
            appInstanceConfig.setUddiaddress(uddiAddress);

        } catch (LESBException e) {
            logger.error("建立总线地址LESBException异常:", e);
        } catch (Exception e) {
            logger.error("建立总线地址Exception异常:", e);
        }
    }


    /**
     * 根据esbid获取相应的业务总线地址
     *
     * @param esbid
     */
    public String getUddiAddressByTenantId(String esbid) {
        // Returns "" when no row exists or the query fails, because errors are only logged.
        String uddiaddress = "";
        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("select uddiaddress");
            sqlStr.append("  from dwlesb.uddiaddress_esbid ");
            sqlStr.append(" where esbid=? ");

            Sql sql = new Sql();
            sql.setSql(sqlStr.toString());
            sql.setString(1, esbid);
            DataStore vds = sql.executeQuery();
            if (vds.rowCount() <= 0) {
                throw new LESBException("数据库表【uddiaddress_tenant】中没有维护总线地址！");
            }
            uddiaddress = vds.getString(0, "uddiaddress");

        } catch (LESBException e) {
            logger.error("建立总线地址LESBException异常:", e);
        } catch (Exception e) {
            logger.error("建立总线地址Exception异常:", e);
        }
        return uddiaddress;
    }


    /**
     * 根据 esbid获取相应的业务总线地址 ,看esbid设备的服务注册是否是https协议，是返回true,不是返回false。
     *
     * @param esbid
     */
    public boolean isHttpsProtocal(String esbid) throws AppException, LESBException {
        // Unlike getUddiAddressByTenantId, a missing esbid here raises LESBException.
        Sql sql = new Sql();
        StringBuffer sqlBF = new StringBuffer();
        sqlBF.setLength(0);
        sqlBF.append("select t.protocal , uddiaddress   ");
        sqlBF.append("from dwlesb.uddiaddress_esbid t  ");
        sqlBF.append("where t.esbid=? ");
        sql.setSql(sqlBF.toString());
        sql.setString(1, esbid);

        DataStore dstemp = sql.executeQuery();
        if (dstemp.rowCount() == 0) {
            throw new LESBException(ExceptionCode.defaultCode, "数据库表【uddiaddress_esbid】中没有esbid为[" + esbid + "]的数据。");
        }

        String protocal = dstemp.getString(0, "protocal");
        // The protocol is compared case-insensitively, so "HTTPS" returns true once the address
        // checks out. Null or any other value takes the http branch.
        if (protocal != null && "https".equals(protocal.toLowerCase())) {
            String uddiaddress = dstemp.getString(0, "uddiaddress");
            if (!uddiaddress.toLowerCase().trim().startsWith("https")) {
                throw new LESBException(ExceptionCode.defaultCode, "数据库表【uddiaddress_esbid】中esbid[" + esbid + "]注册的protocal为https，但注册的uddiaddress不是一个https地址。");
            }
            return true;
        } else {
            String uddiaddress = dstemp.getString(0, "uddiaddress");
            // The http branch only requires the address to start with "http", so an https address
            // also passes and false is returned.
            if (!uddiaddress.toLowerCase().trim().startsWith("http")) {
                throw new LESBException(ExceptionCode.defaultCode, "数据库表【uddiaddress_esbid】中esbid[" + esbid + "]注册的protocal为http，但注册的uddiaddress不是一个http地址。");
            }
            return false;
        }


    }


    /**
     * 根据微服务名获取服务地址
     *
     * @param serviceName 微服务名
     * @return 返回微服务详细信息
     * @throws LESBException
     */
    public ServiceWSDL getServiceAddress(String serviceName) throws LESBException {
        ClientAdapter clientAdapter = new ClientAdapter();

        // getUddiAddress may first load the bus address from the database.
        String result = clientAdapter.getServiceUrl(getUddiAddress(), uddiNameSpace,
                uddiServiceName, serviceName);
        // instanceof is false only for null, so a null reply from the bus is reported as an
        // unregistered service.
        if (result instanceof String) {
            ServiceWSDL wsdl = ServiceWSDLHandler.deSerialization(result);
            // A deserialized entry without a URL means the bus knows no address for this service.
            if (wsdl.getUrl() == null) {
                throw new LESBException(ExceptionCode.UNREGISTERED_SERVICE, "未在总线[" + getUddiAddress() + "]上找到服务名为["
                        + serviceName + "]的服务地址");
            }
            return wsdl;
        } else {
            throw new LESBException(ExceptionCode.UNREGISTERED_SERVICE, "未在总线[" + getUddiAddress() + "]上找到服务名为["
                    + serviceName + "]的服务地址");
        }
    }

    /**
     * Same lookup against a caller-given bus address, without the lazy load of the stored one.
     */
    public ServiceWSDL getServiceAddress(String uddiaddress, String serviceName)
            throws LESBException {
        ClientAdapter clientAdapter = new ClientAdapter();

        String result = clientAdapter.getServiceUrl(uddiaddress, uddiNameSpace, uddiServiceName,
                serviceName);
        if (result instanceof String) {
            ServiceWSDL wsdl = ServiceWSDLHandler.deSerialization(result);
            if (wsdl.getUrl() == null) {
                throw new LESBException(ExceptionCode.UNREGISTERED_SERVICE, "未在总线[" + uddiaddress + "]上找到服务名为["
                        + serviceName + "]的服务地址");
            }
            return wsdl;
        } else {
            throw new LESBException(ExceptionCode.UNREGISTERED_SERVICE, "未在总线[" + uddiaddress + "]上找到服务名为["
                    + serviceName + "]的服务地址");
        }
    }

    public String getUddiNameSpace() {
        return uddiNameSpace;
    }

    public void setUddiNameSpace(String uddiNameSpace) {
        this.uddiNameSpace = uddiNameSpace;
    }

    public String getUddiServiceName() {
        return uddiServiceName;
    }

    public void setUddiServiceName(String uddiServiceName) {
        this.uddiServiceName = uddiServiceName;
    }
}
