/*
 * Runs transaction-service requests keyed by a tsid, so that a tsid that has already finished
 * returns its stored result instead of running again. doTIO hands the request to a reflectively
 * loaded TIO method in one step. doOTO drives an OTO object through initTSS and then repeated
 * doSomeObject calls until isAllObjectDone. Before that work, both paths record the ticket in
 * dwlesb.tradingcredential with a gdbz row in dwlesb.tradingarchiving, restore an archived record
 * through ESBArchiveEngineAPI when gdbz is "1", lock the row and check the ticket's MD5 abstract;
 * afterwards they save the result and fire the receive tasks registered in dwlesb.tapregister.
 * Ticket, result and TFC are XML strings stored zlib-compressed: base64 in a varchar column below
 * 700 compressed bytes, raw in a blob column otherwise. A lazily built singleton holds the one
 * shared setting, whether archiving is enabled.
 */
package com.solvovex.lesb.util;

import com.solvovex.apps.process.component.receivetask.ReceiveTaskExecutor;
import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.exception.BusinessException;
import com.solvovex.framework.security.ZLibUtils;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.SecUtil;
import com.solvovex.framework.util.Sql;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.framework.util.database.Transaction;
import com.solvovex.framework.util.database.TransactionManager;
import com.solvovex.lesb.archive.ESBArchiveEngineAPI;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.workFlow.OTO;
import com.solvovex.lesb.workFlow.TIO;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 该类里面的方法中：
 * 若数据库发生了数据更新，例如，插入、删除、修改数据，JAVA代码中应该显示的提交事务；
 * 运行过程中若发生异常，JAVA代码中应该显示的回滚事务；
 * 当数据库没有发生数据更新时，无需显示提交或回滚事务。这里的“数据库”包括交易服务库和交易归档库
 */
public class TSUtil
{
    /**
     * Values of the tsflag column. saveTC inserts a record as "3", and saveTRC moves it from "3"
     * to the flag carried by the result. The run paths treat "1" and "2" as final and return the
     * stored TRC instead of running again.
     */
    public static final String TSFLAG_TSDONE = "1"; //交易已完成
    public static final String TSFLAG_TSREFUSED = "2"; //交易已被拒绝
    public static final String TSFLAG_TSDOING = "3"; //交易正在进行中

    /**
     * Values of the tfcflag column. saveTC inserts "0" and setTFCInternal writes "1". Once the
     * flag is "1", a second TFC is refused; a null column is read as "0".
     */
    public static final String TFCFLAG_WSZ = "0"; //未设置
    public static final String TFCFLAG_YSZ = "1"; //已设置
    public static final String TFCFLAG_ERROR = "2"; //出错
    /**
     * Values of otoinitflag: saveTC inserts "0", and doOTOMain writes "1" after initTSS has run.
     */
    public static final String OTOINITFLAG_YES = "1"; //oto已初始化
    public static final String OTOINITFLAG_NO = "0"; //oto未初始化

    /**
     * Storage mode written to tacmode, trcmode and tfcmode: "1" means the payload sits
     * base64-encoded in the varchar column, "2" means the raw compressed bytes sit in the blob
     * column.
     */
    private static final String TC_MODE_VARCHAR = "1"; //字符模式
    private static final String TC_MODE_BLOB = "2"; //二进制模式

    public static final int ARCHIVE_DAYS = 30;

    public static final String ARCHIVE_TS_COLLECTION_PREFIX = "archive_ts_collection_";

    public static final String MONGODB_INSTANCE_NAME = "archive_ts_instance";

    public static final String TS_VERSION = "1.4.7_20170315";

    /**
     * Set only inside getTSUtil when the singleton is built, and read through isSupportTSArchive.
     */
    private boolean SUPPORT_TS_ARCHIVE = false; //是否支持交易服务归档，默认为不支持

    /**
     * Joins the prefix to the database id from AppIdUtil, so each database id gets its own
     * collection name.
     */
    public static final String getARCHIVE_TS_COLLECTION_NAME() throws AppException
    {
        return ARCHIVE_TS_COLLECTION_PREFIX + AppIdUtil.getActrualDBID();
    }

    /**
     * Lazily created singleton, guarded by the synchronized getTSUtil.
     */
    private static TSUtil tsutil = null;

    /**
     * Creates the singleton on first call and decides SUPPORT_TS_ARCHIVE from sep.syspara.
     * Archiving is on only if some row has csbh support_archive_ts and csz true; both are compared
     * in lower case, so TRUE also counts. A failed query is printed and leaves archiving off. The
     * instance is cached and nothing here resets it, so the flag reflects the configuration at the
     * first call.
     */
    private static synchronized TSUtil getTSUtil()
    {
        if (tsutil == null)
        {
            tsutil = new TSUtil();

            // 查看是否配置支持交易服务归档
            try
            {
                StringBuffer sqlStr = new StringBuffer();
                Sql sql = new Sql();

                sqlStr.setLength(0);
                sqlStr.append("select 1  ");
                sqlStr.append("from sep.syspara t  ");
                sqlStr.append("where lower(t.csbh)='support_archive_ts'  ");
                sqlStr.append("      and lower(t.csz)='true' ");
                sql.setSql(sqlStr.toString());

                DataStore config_ds = sql.executeQuery();
                if (config_ds == null || config_ds.rowCount() == 0)
                {
                    tsutil.SUPPORT_TS_ARCHIVE = false;
                }
                else
                {
                    tsutil.SUPPORT_TS_ARCHIVE = true;
                }
            }
            catch (AppException e)
            {
                e.printStackTrace();
                tsutil.SUPPORT_TS_ARCHIVE = false;
            }
            return tsutil;
        }
        else
        {
            return tsutil;
        }
    }

    /**
     * setTFCInternal uses this to decide whether a tsid missing from tradingcredential may be
     * looked up in the archive; the doTIO and doOTO paths go by gdbz instead.
     */
    public static boolean isSupportTSArchive()
    {
        return getTSUtil().SUPPORT_TS_ARCHIVE;
    }

    /**
     * Stores the delegation info of an existing tsid. It can be set only once per tsid, whether
     * the record is live or archived.
     */
    public static void setTFC(String tsid, DataObject tfc)
    throws AppException
    {
        getTSUtil().setTFCInternal(tsid, tfc);
    }

    /**
     * Runs className.methodName once for tsid with the ticket tac and returns its result, or
     * returns the stored result if tsid has already finished. The whole run sits inside the
     * transaction opened by doTIOInternal.
     */
    public static DataObject doTIO(String className, String methodName,
                                   String tsid, String tac)
    throws Exception
    {
        return getTSUtil().doTIOInternal(className, methodName, tsid, tac);
    }

    /**
     * Drives the OTO class named by classname for tsid until all its objects are done, or returns
     * the stored result if tsid has already finished.
     */
    public static DataObject doOTO(String classname, String tsid, String tac)
    throws Exception
    {
        return getTSUtil().doOTOInternal(classname, tsid, tac);
    }

    /**
     * Refuses a second TFC. The query maps a null tfcflag to "0", and a flag of "1" ends in an
     * exception, whether the row is in tradingcredential or only in the archive.
     */
    private void setTFCInternal(String tsid, DataObject tfc) throws
            AppException
    {
        if (tfc == null)
        {
            throw new AppException("调用setTFC出错：入参tfc不能为空");
        }

        Sql sql = new Sql();
        StringBuffer sb = new StringBuffer();

        // 如果已设置过TFC，则本次不能再设置TFC
        sb.append("select p.faketfcflag tfcflag\t\t\t\t\t\t");
        sb.append("  from (select case\t\t\t\t\t\t\t\t");
        sb.append("                 when t.tfcflag is null then\t\t");
        sb.append("                  '0'\t\t\t\t\t\t\t");
        sb.append("                 when t.tfcflag is not null then\t");
        sb.append("                  t.tfcflag\t\t\t\t\t\t");
        sb.append("               end faketfcflag\t\t\t\t\t");
        sb.append("          from dwlesb.tradingcredential t \t\t");
        sb.append("\t\t\t\twhere t.tsid=?\t\t\t\t\t\t");
        sb.append("  ) p\t\t\t\t\t\t\t\t\t\t\t");
        sql.setSql(sb.toString());
        sql.setString(1, tsid);

        DataStore vdsTS = sql.executeQuery();
        if (vdsTS == null || vdsTS.rowCount() <= 0)
        {
            // 判断是否存在该tsid对应的交易记录，若不存在，则从归档表中判断，如果不存在，则抛出异常
            if (!isSupportTSArchive())
            {
                throw new AppException("设置TFC时出错：不存在tsid为[" + tsid +
                                       "]的交易服务。");
            }
            else
            {
                // 将tsid对应的交易记录从归档区中取回到中心
                DataObject tcObj = ESBArchiveEngineAPI.
                                      getDefaultESBArchiveEngineAPI().queryTS(tsid);
                if (tcObj == null || tcObj.isEmpty())
                {
                    throw new AppException("设置TFC时出错：不存在tsid为[" + tsid +
                                           "]的交易服务。");
                }

                // The archived copy is checked before restoreTS, so an already set TFC is rejected
                // without copying the record back into the live table.
                String tfcFlag = tcObj.getString("tfcflag", "");
                if (tfcFlag != null && tfcFlag.equals(TFCFLAG_YSZ))
                {
                    throw new AppException("设置TFC时出错：已设置过TFC，不能重复设置，请检查。");
                }

                // After restoring, the row exists in tradingcredential, so the update below can
                // find it.
                restoreTS(tcObj);
            }
        }
        else
        {
            // The query returns one row per matching tsid; the first row's mapped flag is used,
            // and it is "0" when the column is null.
            String tfcFlag = vdsTS.getString(0, "tfcflag");

            if (tfcFlag != null)
            {
                if (tfcFlag.equals(TFCFLAG_YSZ))
                {
                    throw new AppException("设置TFC时出错：已设置过TFC，不能重复设置，请检查。");
                }
            }
        }

        // 更新设置交易委托信息TFC
        String tfcXml = XMLUtil.DataObjectToXmlString(tfc);
        // The TFC is serialized to XML, compressed, then stored by size. For example, 699
        // compressed bytes go base64-encoded into tfcvarchar as 932 characters with tfcmode "1",
        // while 700 or more go raw into tfcblob with tfcmode "2". Either branch sets tfcflag to
        // "1" and stamps tfc_set_time.
        byte[] tfcBytes = tfcXml.getBytes();
        byte[] compressedTfcBytes = ZLibUtils.compress(tfcBytes);

        if (compressedTfcBytes.length < 700) {
            sb.setLength(0);

            sb.append(" update dwlesb.tradingcredential");
            sb.append(" set tfcvarchar = ? , tfcmode=?, tfcflag=?, tfc_set_time=sysdate ");
            sb.append(" where tsid=? ");

            sql.setSql(sb.toString());
            sql.setString(1, SecUtil.base64Encode(compressedTfcBytes));
            sql.setString(2, TC_MODE_VARCHAR);
            sql.setString(3, TFCFLAG_YSZ);
            sql.setString(4, tsid);
            sql.executeUpdate();
        }
        else
        {
            sb.setLength(0);

            sb.append(" update dwlesb.tradingcredential ");
            sb.append(" set  tfcblob=?, tfcmode=?, tfcflag=?, tfc_set_time=sysdate  ");
            sb.append(" where tsid=? ");

            sql.setSql(sb.toString());
            sql.setBlob(1, compressedTfcBytes);
            sql.setString(2, TC_MODE_BLOB);
            sql.setString(3, TFCFLAG_YSZ);
            sql.setString(4, tsid);
            int updateRowNum = sql.executeUpdate();
            if (updateRowNum <= 0)
            {
                throw new AppException("设置TFC时出错：指定更新的TFC[tsid=" + tsid +
                                       "]不存在，请检查。");
            }
        }
    }

    private DataObject doTIOInternal(String className, String methodName,
                                     String tsid, String tac) throws
            AppException, BusinessException
    {
        //以事务方式处理交易服务
        Transaction tm = TransactionManager.getTransaction();
        // doTIOMain commits several times on its own. The commitWithoutStart here finishes the
        // work done after its last commit, and any failure rolls that work back. BusinessException
        // and AppException leave unchanged, and any other exception is wrapped in AppException.
        int tmflag = tm.begin();
        if (tmflag == 1) // 当前已有事务
        {
            tm.rollback();
        }

        try
        {
            DataObject trc = doTIOMain(className, methodName, tsid, tac);
            tm.commitWithoutStart();
            return trc;
        }
        catch (BusinessException e)
        {
            tm.rollbackWithoutStart();
            throw e;
        }
        catch (AppException e)
        {
            tm.rollbackWithoutStart();
            throw e;
        }
        catch (Exception e)
        {
            tm.rollbackWithoutStart();
            throw new AppException(e);
        }
    }

    /**
     * Steps, in order: validate the inputs; make sure the TC row exists in the live table by
     * inserting a new one or restoring it from the archive; return early if the record is already
     * final; lock the row; check the ticket; run the TIO; save the TRC; fire the receive tasks.
     * Each early return gives the stored TRC with the current tsflag added.
     */
    private DataObject doTIOMain(String className, String methodName,
                                 String tsid, String tac) throws Exception
    {
        // All four inputs must be non-null and non-empty; tac is later hashed and parsed with
        // XMLUtil.
        if (className == null || "".equals(className))
        {
            throw new AppException("调用doTIO出错：入参className不能为空");
        }

        if (methodName == null || "".equals(methodName))
        {
            throw new AppException("调用doTIO出错：入参methodName不能为空");
        }

        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("调用doTIO出错：入参tsid不能为空");
        }

        if (tac == null || "".equals(tac))
        {
            throw new AppException("调用doTIO出错：入参tac不能为空");
        }

        Sql sql = new Sql();
        Transaction tm = TransactionManager.getTransaction();

        // 获取归档标志
        DataObject gdObj = getGD(tsid);

        // No archiving row means a new tsid. saveTC inserts the TC row with tsflag "3" together
        // with a gdbz "0" row, and the commit keeps them even if the business call below fails.
        if (gdObj == null || gdObj.isEmpty())
        {
            // 归档标志信息不存在，则为新交易，先将TC入库
            saveTC(tsid, tac);
            tm.commit();
        }
        else
        {
            String tsflag = "";
            String gdbz = gdObj.getString("gdbz");

            // 归档标志为1，则为已归档，交易信息在归档区中
            if ("1".equals(gdbz))
            {
                // 查询归档信息
                DataObject tcObj = ESBArchiveEngineAPI.
                                      getDefaultESBArchiveEngineAPI().queryTS(tsid);
                if (tcObj == null || tcObj.isEmpty())
                {
                    throw new AppException("已归档信息中不包含【" + tsid +
                                           "】的数据");
                }

                // 先检查归档区中该交易记录的状态
                tsflag = tcObj.getString("tsflag", "");

                // A final archived record is answered from storage through TSDataUtil.readTRC
                // without being restored, and tsflag is added to the parsed TRC.
                if (tsflag != null &&
                    (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
                {
                    String trc = TSDataUtil.readTRC(tsid);
                    DataObject result = XMLUtil.xmlStringToDataObject(trc);
                    result.put("tsflag", tsflag);
                    return result;
                }

                // 将tsid对应的交易记录从归档区中取回到中心
                restoreTS(tcObj);
                // Committing here keeps the restored row and its new gdbz "0" row before the lock
                // below is taken.
                tm.commit();
            }
            // 归档标志为0，则为未归档，交易信息在中心日常运行表中
            else
            {
                // Any gdbz other than "1", null included, lands here and reads the live row.
                DataObject tcObj = getTC(tsid);
                if (tcObj == null || tcObj.isEmpty())
                {
                    throw new AppException("未归档信息中不包含【" + tsid +
                                           "】的数据");
                }

                // 先检查该交易记录的状态
                tsflag = tcObj.getString("tsflag", "");

                if (tsflag != null &&
                    (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
                {
                    String trc = TSDataUtil.readTRC(tsid);
                    DataObject result = XMLUtil.xmlStringToDataObject(trc);
                    result.put("tsflag", tsflag);
                    return result;
                }
            }
        }

        // 锁住此交易
        sql.setSql(
                   "select * from dwlesb.tradingcredential t  where t.tsid=? for update nowait ");
        // for update nowait makes a second caller on the same tsid fail at once instead of
        // waiting. The checks below and the TIO therefore run under this row lock, and the failing
        // caller leaves through doTIOInternal's rollback.
        sql.setString(1, tsid);
        DataStore tsupdateDS = sql.executeQuery();

        // 判断数据库中是否存在该tsid的交易记录
        if (tsupdateDS == null || tsupdateDS.rowCount() == 0)
        {
            throw new AppException("调用TIO出错：不存在交易服务id为【" + tsid +
                                   "】的交易服务");
        }

        //判断tsflag
        DataObject tcObj = getTC(tsid);

        // The flag is read again after the lock because another caller may have finished the tsid
        // between the first check and the lock; in that case the stored TRC is returned.
        if (tcObj == null)
        {
            throw new AppException("调用doTIO出错：不存在交易服务id为【" + tsid + "】的交易服务");
        }

        String tsflag = tcObj.getString("tsflag", "");

        if (tsflag != null && (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
        {
            String trc = TSDataUtil.readTRC(tsid);
            DataObject result = XMLUtil.xmlStringToDataObject(trc);
            result.put("tsflag", tsflag);
            return result;
        }

        // tacabstract holds the MD5 hex that saveTC computed from the ticket, so a repeat call
        // must send the identical tac string; any other string is rejected.
        String tacAbstract = tcObj.getString("tacabstract", "");
        //判断请求票据与已发票据是否一致
        if (!String2MD5(tac).equals(tacAbstract))
        {
            throw new AppException("调用TIO出错：请求票据与已有票据不一致，交易被拒绝");
        }

        DataObject trc = null;
        try
        {
            // The method is looked up with getDeclaredMethod, so it must be declared on className
            // itself with parameters (String, DataObject). The class needs a no-arg constructor
            // and must be a TIO, and setTsid runs before the call.
            Class<?> tioClass = Class.forName(className);
            Method method = tioClass.getDeclaredMethod(methodName, String.class,
                    DataObject.class);
            TIO tioObj = (TIO)tioClass.newInstance();
            tioObj.setTsid(tsid);
            trc = (DataObject)method.invoke(tioObj, tsid,
                                            XMLUtil.xmlStringToDataObject(
                                                    tac));

            // 如果TRC返回标记为拒绝时，则将数据库进行回滚，并通过业务返回TRC
            String tsflagReturn = trc.getString("tsflag", "");
            //回滚数据库
            if (tsflagReturn != null && TSFLAG_TSREFUSED.equals(tsflagReturn))
            {
                //回滚数据库的所有数据
                tm.rollback();
            }
        }
        catch (SecurityException e)
        {
            throw new AppException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new AppException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new AppException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new AppException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new AppException(e);
        }
        catch (InstantiationException e)
        {
            throw new AppException(e);
        }
        catch (InvocationTargetException e)
        {
            // The target's own exception is unwrapped: a BusinessException or AppException is
            // rethrown as it is, and any other cause is wrapped.
            Throwable t = e.getCause();
            if (t instanceof BusinessException)
                throw (BusinessException)t;
            if (t instanceof AppException)
                throw (AppException)t;
            throw new AppException(t);
        }

        // saveTRC updates only a row still in tsflag "3", so the result is written once. The
        // commit then stores the TRC before any receive task runs.
        saveTRC(tsid, trc);
        tm.commit();

        tsflag = trc.getString("tsflag", "");

        // Only "1" or "2" counts as a finished result; any other tsflag in the TRC raises
        // AppException.
        if (tsflag != null && (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
        {
            StringBuffer sb = new StringBuffer();

            //查询登记在该交易上的接收任务
            sb.append(" select tappiid");
            sb.append(" from  dwlesb.tapregister  ");
            sb.append(" where tsid=? ");

            sql.setSql(sb.toString());
            sql.setString(1, tsid);

            //逐个触发接收任务
            DataStore vdstmp = sql.executeQuery();

            if (vdstmp != null)
            {
                // Receive tasks registered on this tsid run only after the result is committed. An
                // exception from one task is printed and the remaining tasks still run.
                for (int i = 0; i < vdstmp.rowCount(); i++)
                {
                    String tappiid = vdstmp.getString(i, "tappiid");
                    ReceiveTaskExecutor re = new ReceiveTaskExecutor();
                    try
                    {
                        re.executeReceivetask(tappiid);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            throw new AppException(
                           "调用TIO出错：交易服务[" + tsid + "]的tsflag不合法，tsflag只能为" +
                           TSFLAG_TSDONE + "或" + TSFLAG_TSREFUSED);
        }

        return trc;
    }

    /**
     * Inserts a new TC row with tsflag "3", tfcflag "0", otoinitflag "0", the MD5 abstract of tac
     * and the esb_req_appid read from the parsed ticket, or empty if the ticket has none. It then
     * writes the compressed ticket into tacvarchar or tacblob by the same 700-byte rule, and last
     * adds the tradingarchiving row with gdbz "0". Through getGD, that row sends later calls for
     * this tsid down the existing-record path instead of inserting again.
     */
    private void saveTC(String tsid, String tac) throws AppException
    {

        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("调用saveTC出错：入参tsid不能为空");
        }

        if (tac == null || "".equals(tac))
        {
            throw new AppException("调用saveTC出错：入参tac不能为空");
        }

        byte[] tacBytes = tac.getBytes();

        byte[] compressedtacBytes = ZLibUtils.compress(tacBytes);

        String tacMode;
        if (compressedtacBytes.length < 700)
        {
            tacMode = TC_MODE_VARCHAR;
        }
        else
        {
            tacMode = TC_MODE_BLOB;
        }

        String esb_req_appid = "";
        // tac is parsed as XML here only to read esb_req_appid.
        DataObject tacdo = XMLUtil.xmlStringToDataObject(tac);
        if (tacdo.containsKey("esb_req_appid"))
        {
            esb_req_appid = tacdo.getString("esb_req_appid");
        }

        //将TC入库
        Sql sql = new Sql();
        sql.setSql(
                   "insert into dwlesb.tradingcredential  (tsid, tacabstract,  tsflag, tfcflag,  otoinitflag , tacmode, create_time ,esb_req_appid)  values (?,?,?,?,?,?, sysdate, ?) ");
        sql.setString(1, tsid);
        sql.setString(2, String2MD5(tac));
        sql.setString(3, TSFLAG_TSDOING);
        sql.setString(4, TFCFLAG_WSZ);
        sql.setString(5, OTOINITFLAG_NO);
        sql.setString(6, tacMode);
        sql.setString(7, esb_req_appid);
        sql.executeUpdate();

        StringBuffer sqlBF = new StringBuffer();
        // 压缩后的tacBytes长度达到700字节则存放于blob字段中，否则存放于varchar字段中
        if (TC_MODE_VARCHAR.equalsIgnoreCase(tacMode))
        {
            sqlBF.setLength(0);
            sqlBF.append(" update dwlesb.tradingcredential ");
            sqlBF.append(" set tacvarchar = ? ");
            sqlBF.append(" where tsid=? ");

            sql.setSql(sqlBF.toString());
            sql.setString(1, SecUtil.base64Encode(compressedtacBytes));
            sql.setString(2, tsid);
            sql.executeUpdate();
        }
        else
        {
            sqlBF.setLength(0);
            sqlBF.append(" update dwlesb.tradingcredential ");
            sqlBF.append(" set tacblob = ? ");
            sqlBF.append(" where tsid=? ");

            sql.setSql(sqlBF.toString());
            sql.setBlob(1, compressedtacBytes);
            sql.setString(2, tsid);
            sql.executeUpdate();
        }

        sqlBF.setLength(0);
        sqlBF.append(" insert into dwlesb.tradingarchiving(tsid,gdbz) ");
        sqlBF.append(" values(?,'0') ");

        sql.setSql(sqlBF.toString());
        sql.setString(1, tsid);
        sql.executeUpdate();
    }

    /**
     * Returns the first row with tsflag, tacabstract and otoinitflag for tsid, or null when there
     * is no row; each caller decides whether null is an error.
     */
    private DataObject getTC(String tsid) throws AppException
    {
        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("调用方法getTC时出错：入参tsid不能为空");
        }

        Sql sql = new Sql();
        sql.setSql(
                "select t.tsflag, t.tacabstract, t.otoinitflag  from DWLESB.TRADINGCREDENTIAL t  where t.tsid=? ");
        sql.setString(1, tsid);

        DataStore tcVds = sql.executeQuery();

        if (tcVds == null || tcVds.rowCount() == 0)
        {
            return null;
        }
        else
        {
            return tcVds.get(0);
        }
    }

    /**
     * The update is conditional on tsflag "3", so it moves a record from in progress to the TRC's
     * flag only once. An already final or missing record gives 0 updated rows and an exception.
     * The TRC payload is then stored by the 700-byte rule into trcvarchar or trcblob.
     */
    private void saveTRC(String tsid, DataObject trc) throws AppException
    {
        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("调用saveTRC出错：入参tsid不能为空");
        }

        if (trc == null)
        {
            throw new AppException("调用saveTRC出错：入参trc不能为空");
        }

        Sql sql = new Sql();

        sql.setSql(
                   "update dwlesb.tradingcredential set tsflag=?, trc_set_time=sysdate  where tsid=? and tsflag=? ");
        // trc must carry a tsflag, and that value becomes the record's new state.
        sql.setString(1, trc.getString("tsflag"));
        sql.setString(2, tsid);
        sql.setString(3, TSFLAG_TSDOING);
        int updateCount = sql.executeUpdate();

        // 设置TRC时，若指定交易服务记录不存在，则不允许对其设置TRC
        if (updateCount == 0)
        {
            throw new AppException("调用saveTRC出错：不存在tsid为[" + tsid + "]，状态为[" +
                                   TSFLAG_TSDOING
                                   + "]的交易服务记录");
        }

        String trcXml = XMLUtil.DataObjectToXmlString(trc);
        StringBuffer sb = new StringBuffer();
        byte[] trcBytes = trcXml.getBytes();
        byte[] compressedtrcBytes = ZLibUtils.compress(trcBytes);

        if (compressedtrcBytes.length < 700)
        {
            sb.setLength(0);
            sb.append(" update dwlesb.tradingcredential");
            sb.append(" set trcvarchar = ?, trcmode=? ");
            sb.append(" where tsid=? ");

            sql.setSql(sb.toString());
            sql.setString(1, SecUtil.base64Encode(compressedtrcBytes));
            sql.setString(2, TC_MODE_VARCHAR);
            sql.setString(3, tsid);
            sql.executeUpdate();
        }
        else
        {
            sb.setLength(0);
            sb.append(" update dwlesb.tradingcredential ");
            sb.append(
                    " set  trcblob=?,  trcmode=? ");
            sb.append(" where tsid=? ");

            sql.setSql(sb.toString());
            sql.setBlob(1, compressedtrcBytes);
            sql.setString(2, TC_MODE_BLOB);
            sql.setString(3, tsid);
            int updateRowNum = sql.executeUpdate();
            if (updateRowNum <= 0)
            {
                throw new AppException("调用TSDataUtil时出错：指定更新的TRC[tsid=" + tsid +
                                       "]不存在，请检查。");
            }
        }
    }

    /**
     * Hex-encodes the MD5 digest of the string's default-charset bytes as 32 lowercase characters,
     * two per byte. A negative byte is shifted into 0..255, so -1 becomes 255 and gives "ff". A
     * value below 16 gets a leading zero, so 10 gives "0a".
     */
    private String String2MD5(String sourceStr) throws AppException
    {
        String result = "";

        if (sourceStr == null || "".equals(sourceStr))
        {
            throw new AppException("调用方法String2MD5时出错：要加密的字符串不能为空");
        }

        {

            MessageDigest md;
            try
            {
                md = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new AppException(e);
            }
            md.update(sourceStr.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++)
            {
                i = b[offset];
                if (i < 0)
                {
                    i += 256;
                }
                if (i < 16)
                {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * Same transaction wrapper as doTIOInternal. AppException and its subclasses pass through
     * unchanged, and any other exception is wrapped in AppException.
     */
    private DataObject doOTOInternal(String OTOClassName, String tsid,
                                     String tac) throws AppException
    {

        //以事务方式处理交易服务
        Transaction tm = TransactionManager.getTransaction();
        int tmflag = tm.begin();
        if (tmflag == 1) // 当前已有事务
        {
            tm.rollback();
        }

        try
        {
            DataObject trc = doOTOMain(OTOClassName, tsid, tac);
            tm.commitWithoutStart();
            return trc;
        }
        catch (AppException e)
        {
            tm.rollbackWithoutStart();
            throw e;
        }
        catch (Exception e)
        {
            tm.rollbackWithoutStart();
            throw new AppException(e);
        }
    }

    /**
     * Shares the opening of doTIOMain: validation, inserting or restoring the TC row, early return
     * for a final record, the nowait lock, the flag recheck and the ticket check. It then builds
     * the OTO, runs initTSS once per record and loops doSomeObject until isAllObjectDone,
     * committing after each step.
     */
    private DataObject doOTOMain(String OTOClassName, String tsid,
                                 String tac) throws Exception
    {
        if (OTOClassName == null || "".equals(OTOClassName))
        {
            throw new AppException("调用doOTO出错：入参OTOClassName不能为空");
        }

        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("调用doOTO出错：入参tsid不能为空");
        }

        if (tac == null || "".equals(tac))
        {
            throw new AppException("调用doOTO出错：入参tac不能为空");
        }

        Sql sql = new Sql();
        Transaction tm = TransactionManager.getTransaction();

        // 获取归档标志
        DataObject gdObj = getGD(tsid);

        if (gdObj == null || gdObj.isEmpty())
        {
            // 归档标志信息不存在，则为新交易，先将TC入库
            saveTC(tsid, tac);
            tm.commit();
        }
        else
        {
            String tsflag = "";
            String gdbz = gdObj.getString("gdbz");

            // 归档标志为1，则为已归档，交易信息在归档区中
            if ("1".equals(gdbz))
            {
                // 查询归档信息
                DataObject tcObj = ESBArchiveEngineAPI.
                                      getDefaultESBArchiveEngineAPI().queryTS(tsid);
                if (tcObj == null || tcObj.isEmpty())
                {
                    throw new AppException("已归档信息中不包含【" + tsid +
                                           "】的数据");
                }

                // 先检查归档区中该交易记录的状态
                tsflag = tcObj.getString("tsflag", "");

                if (tsflag != null &&
                    (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
                {
                    String trc = TSDataUtil.readTRC(tsid);
                    DataObject result = XMLUtil.xmlStringToDataObject(trc);
                    result.put("tsflag", tsflag);
                    return result;
                }

                // 将tsid对应的交易记录从归档区中取回到中心
                restoreTS(tcObj);
                tm.commit();
            }
            // 归档标志为0，则为未归档，交易信息在中心日常运行表中
            else
            {
                DataObject tcObj = getTC(tsid);
                if (tcObj == null || tcObj.isEmpty())
                {
                    throw new AppException("未归档信息中不包含【" + tsid +
                                           "】的数据");
                }

                // 先检查该交易记录的状态
                tsflag = tcObj.getString("tsflag", "");

                if (tsflag != null &&
                    (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
                {
                    String trc = TSDataUtil.readTRC(tsid);
                    DataObject result = XMLUtil.xmlStringToDataObject(trc);
                    result.put("tsflag", tsflag);
                    return result;
                }
            }
        }

        // 锁住此交易
        sql.setSql(
                   "select *  from dwlesb.tradingcredential t  where t.tsid=? for update nowait  ");
        sql.setString(1, tsid);
        DataStore tsupdateDS = sql.executeQuery();

        // 判断数据库中是否存在该tsid的交易记录
        if (tsupdateDS == null || tsupdateDS.rowCount() == 0)
        {
            throw new AppException("调用OIO出错：不存在交易服务id为【" + tsid +
                                   "】的交易服务");
        }

        //判断tsflag
        DataObject tcObj = getTC(tsid);

        if (tcObj == null)
        {
            throw new AppException("调用doOTO出错：不存在交易服务id为【" + tsid + "】的交易服务");
        }

        String tsflag = tcObj.getString("tsflag", "");

        if (tsflag != null && (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
        {
            String trc = TSDataUtil.readTRC(tsid);
            DataObject result = XMLUtil.xmlStringToDataObject(trc);
            result.put("tsflag", tsflag);
            return result;
        }

        String tacAbstract = tcObj.getString("tacabstract", "");
        //判断请求票据与已发票据是否一致
        if (!String2MD5(tac).equals(tacAbstract))
        {
            throw new AppException("调用doOTO出错：请求票据与已有票据不一致，交易被拒绝");
        }

        ///////////////////////////////////////////////////////////////////////
        // 实例化OTO类
        String otoInitFlag = tcObj.getString("otoInitFlag", "");
        Class<?> otoClass;
        OTO otoObj;

        try
        {
            // The OTO class needs a no-arg constructor and must be an OTO; unlike the TIO path, no
            // method name is supplied by the caller.
            otoClass = Class.forName(OTOClassName);
            otoObj = (OTO)otoClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            throw new AppException(e);
        }
        catch (InstantiationException e)
        {
            throw new AppException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new AppException(e);
        }

        otoObj.setTsid(tsid);

        //////////////////////////////////////////////////////////////////////
        // 初始化OTO
        if (otoInitFlag == null || OTOINITFLAG_NO.equals(otoInitFlag))
        {
            try
            {
                // initTSS must be declared on the class itself with (String, DataObject). After it
                // runs, otoinitflag is set to "1". A non-null refused TRC is saved as the final
                // result and returned at once; otherwise the commit keeps the init flag and
                // whatever initTSS wrote.
                Method method = otoClass.getDeclaredMethod("initTSS",
                        String.class
                        , DataObject.class);
                method.invoke(otoObj, tsid,
                              XMLUtil.xmlStringToDataObject(tac));

                DataObject refusedTRC = otoObj.getRefusedTRC();

                // 更新交易OTO初始化标志
                setOTOInitFlag(tsid, OTOINITFLAG_YES);

                if (refusedTRC != null)
                {
                    saveTRC(tsid, refusedTRC);
                    tm.commit();
                    return refusedTRC;
                }
                else
                {
                    tm.commit();
                }
            }
            catch (SecurityException e)
            {
                throw new AppException(e);
            }
            catch (IllegalArgumentException e)
            {
                throw new AppException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new AppException(e);
            }
            catch (IllegalAccessException e)
            {
                throw new AppException(e);
            }
            catch (InvocationTargetException e)
            {
                // Unlike the TIO path, an exception thrown inside initTSS arrives wrapped in
                // AppException, with the InvocationTargetException as its cause.
                throw new AppException(e);
            }

        }
        // Each pass relocks the row with nowait and rereads tsflag, so a record finished elsewhere
        // is answered from storage. The loop ends only by returning a TRC or by an exception. Each
        // doSomeObject pass is committed, so passes finished before a failure stay stored.
        while (true)
        {
            // 锁住此交易
            sql.setSql(
                       "select t.tsflag  from dwlesb.tradingcredential t  where t.tsid=? for update nowait  ");
            sql.setString(1, tsid);
            DataStore vdsTSFlag = sql.executeQuery();

            // 判断数据库中是否存在该tsid的交易记录
            if (vdsTSFlag == null || vdsTSFlag.rowCount() == 0)
            {
                throw new AppException("调用doOTO出错：不存在交易服务id为【" + tsid +
                                       "】的交易服务");
            }

            tsflag = vdsTSFlag.getString(0, "tsflag");

            if (tsflag != null && (TSFLAG_TSDONE.equals(tsflag) || TSFLAG_TSREFUSED.equals(tsflag)))
            {
                String trc = TSDataUtil.readTRC(tsid);
                DataObject result = XMLUtil.xmlStringToDataObject(trc);
                result.put("tsflag", tsflag);
                return result;
            }

            // When isAllObjectDone reports true, getDoneTRC supplies the result and its tsflag is
            // forced to "1". saveTRC and the commit then store it before the receive tasks run.
            if (otoObj.isAllObjectDone(tsid))
            {
                DataObject doneTRC = otoObj.getDoneTRC(tsid);
                doneTRC.put("tsflag", TSFLAG_TSDONE);
                saveTRC(tsid, doneTRC);
                tm.commit();

                StringBuffer sb = new StringBuffer();

                //查询登记在该交易上的接收任务
                sb.append(" select tappiid");
                sb.append(" from  dwlesb.tapregister  ");
                sb.append(" where tsid=? ");

                sql.setSql(sb.toString());
                sql.setString(1, tsid);

                //逐个触发接收任务
                DataStore vdstmp = sql.executeQuery();

                if (vdstmp != null)
                {
                    for (int i = 0; i < vdstmp.rowCount(); i++)
                    {
                        String tappiid = vdstmp.getString(i, "tappiid");
                        ReceiveTaskExecutor re = new ReceiveTaskExecutor();
                        try
                        {
                            // As in the TIO path, a failing receive task is printed before the
                            // loop moves on.
                            re.executeReceivetask(tappiid);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                return doneTRC;
            }
            else
            {
                try
                {
                    // An exception from doSomeObject is wrapped and propagates, ending the loop;
                    // doOTOInternal then rolls back the uncommitted part of this pass.
                    otoObj.doSomeObject(tsid);
                }
                catch (Exception e)
                {
                    throw new AppException(e);
                }
                tm.commit();
            }
        }
    }

    /**
     * Called by doOTOMain after initTSS; the caller commits.
     */
    private void setOTOInitFlag(String tsid, String otoInitFlag) throws
            AppException
    {
        StringBuffer sb = new StringBuffer();

        sb.append(" update dwlesb.tradingcredential ");
        sb.append(" set otoinitflag=? ");
        sb.append(" where tsid=? ");

        Sql sql = new Sql();
        sql.setSql(sb.toString());
        sql.setString(1, otoInitFlag);
        sql.setString(2, tsid);
        sql.executeUpdate();
    }

    /**
     * Reads the live record only, so a tsid held only in the archive is reported as missing. Flag
     * "3" yields the parsed tac with trc null. Flag "1" or "2" yields both the parsed tac and trc.
     * Any other flag raises AppException naming the value.
     */
    public static DataObject getTS(String tsid) throws AppException
    {
        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("获取TS信息时出错：入参tsid为空。");
        }

        Sql sql = new Sql();
        StringBuffer sqlBF = new StringBuffer();

        sqlBF.setLength(0);
        sqlBF.append("select t.tsflag  ");
        sqlBF.append("from dwlesb.tradingcredential t ");
        sqlBF.append("where t.tsid=? ");

        sql.setSql(sqlBF.toString());
        sql.setString(1, tsid);

        DataStore tmpds = sql.executeQuery();

        if (tmpds != null && tmpds.rowCount() != 0)
        {
            String tsflag = tmpds.getString(0, "tsflag");

            // 如果是TSDOING，只查询TAC
            if (TSFLAG_TSDOING.equals(tsflag))
            {
                DataObject result = new DataObject();

                result.put("tsflag", tsflag);
                result.put("tac",
                           XMLUtil.xmlStringToDataObject(TSDataUtil.readTAC(tsid)));
                result.put("trc", null);
                return result;
            }
            // 如果是TSDONE，分别查询TAC、TRC
            else if (TSFLAG_TSDONE.equals(tsflag))
            {
                DataObject result = new DataObject();

                result.put("tsflag", tsflag);
                result.put("tac",
                           XMLUtil.xmlStringToDataObject(TSDataUtil.readTAC(tsid)));
                result.put("trc",
                           XMLUtil.xmlStringToDataObject(TSDataUtil.readTRC(tsid)));
                return result;
            }
            // 如果是TSREFUSED，分别查询TAC、TRC
            else if (TSFLAG_TSREFUSED.equals(tsflag))
            {
                DataObject result = new DataObject();

                result.put("tsflag", tsflag);
                result.put("tac",
                           XMLUtil.xmlStringToDataObject(TSDataUtil.readTAC(tsid)));
                result.put("trc",
                           XMLUtil.xmlStringToDataObject(TSDataUtil.readTRC(tsid)));
                return result;
            }
            // 出错
            else
            {
                throw new AppException("获取TS信息时出错：tsid为[" + tsid + "]的交易记录的tsflag不合法，tsflag只能为[" +
                                       TSFLAG_TSDOING + "或" + TSFLAG_TSDONE + "或" +
                                       TSFLAG_TSREFUSED + "]，当前tsflag的值为[" + tsflag + "]");
            }
        }
        else
        {
            throw new AppException("获取TS信息时出错：不存在tsid为[" + tsid + "]的交易信息。");
        }
    }

    /**
     * Copies an archived record back into tradingcredential with all twenty columns taken from
     * tcObj. It then replaces its tradingarchiving row with gdbz "0" by deleting and reinserting,
     * so getGD afterwards sends the tsid down the live path. The caller commits. tcObj must carry
     * tsid, and its blob fields must be byte arrays or null because they are cast.
     */
    private void restoreTS(DataObject tcObj) throws AppException
    {
        String tsid = tcObj.getString("tsid");
        if (tsid == null || tsid.trim().isEmpty())
        {
            throw new AppException("调用方法restoreTS时出错：参数tsid不能为空");
        }

        StringBuffer sqlBF = new StringBuffer();
        Sql sql = new Sql();

        sqlBF.setLength(0);

        sqlBF.append("insert into dwlesb.tradingcredential   ");
        sqlBF.append(
                "(tsid, tacabstract, tsflag, tfcflag, otoinitflag, tacmode, trcmode, tfcmode, tacvarchar, trcvarchar, tfcvarchar, ");
        sqlBF.append(
                " create_time, trc_set_time, tfc_set_time, tac, tacblob, trc, trcblob, tfc, tfcblob ) ");
        sqlBF.append("values  ");
        sqlBF.append("( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

        sql.setSql(sqlBF.toString());
        sql.setString(1, tsid);
        sql.setString(2, tcObj.getString("tacabstract"));
        sql.setString(3, tcObj.getString("tsflag"));
        sql.setString(4, tcObj.getString("tfcflag"));
        sql.setString(5, tcObj.getString("otoinitflag"));
        sql.setString(6, tcObj.getString("tacmode"));
        sql.setString(7, tcObj.getString("trcmode"));
        sql.setString(8, tcObj.getString("tfcmode"));
        sql.setString(9, tcObj.getString("tacvarchar"));
        sql.setString(10, tcObj.getString("trcvarchar"));
        sql.setString(11, tcObj.getString("tfcvarchar"));
        sql.setDate(12, tcObj.getDate("create_time"));
        sql.setDate(13, tcObj.getDate("trc_set_time"));
        sql.setDate(14, tcObj.getDate("tfc_set_time"));
        sql.setClob(15, tcObj.getString("tac"));
        sql.setBlob(16, (byte[])tcObj.getObject("tacblob"));
        sql.setClob(17, tcObj.getString("trc"));
        sql.setBlob(18, (byte[])tcObj.getObject("trcblob"));
        sql.setClob(19, tcObj.getString("tfc"));
        sql.setBlob(20, (byte[])tcObj.getObject("tfcblob"));
        sql.executeUpdate();

        // Deleting first means the insert below works whether or not an archiving row with gdbz
        // "1" was present.
        sqlBF.setLength(0);
        sqlBF.append(" delete from dwlesb.tradingarchiving ");
        sqlBF.append(" where tsid = ? ");

        sql.setSql(sqlBF.toString());
        sql.setString(1, tsid);
        sql.executeUpdate();

        sqlBF.setLength(0);
        sqlBF.append(" insert into dwlesb.tradingarchiving(tsid,gdbz) ");
        sqlBF.append(" values(?,'0') ");

        sql.setSql(sqlBF.toString());
        sql.setString(1, tsid);
        sql.executeUpdate();
    }

    /**
     * Returns the first tradingarchiving row for tsid, which holds only gdbz, or null if the tsid
     * has none; doTIOMain and doOTOMain treat null as a new tsid and call saveTC.
     */
    private DataObject getGD(String tsid) throws AppException
    {
        if (tsid == null || "".equals(tsid))
        {
            throw new AppException("调用方法getGD时出错：入参tsid不能为空");
        }

        Sql sql = new Sql();
        StringBuffer sqlBF = new StringBuffer();

        sqlBF.append(" select t.gdbz ");
        sqlBF.append(" from dwlesb.tradingarchiving t ");
        sqlBF.append(" where t.tsid=? ");

        sql.setSql(sqlBF.toString());
        sql.setString(1, tsid);

        DataStore gdvds = sql.executeQuery();

        if (gdvds == null || gdvds.rowCount() == 0)
        {
            return null;
        }
        else
        {
            return gdvds.get(0);
        }
    }
}
