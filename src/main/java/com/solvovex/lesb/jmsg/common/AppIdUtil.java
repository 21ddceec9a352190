/*
 * Keeps two process-wide values: a list of application ids parsed from a comma-separated string,
 * and this system's dbid read from the be3u.app_para table. initAppidList must run before
 * getAppidList returns anything useful; until then an empty list is returned. getActrualDBID loads
 * the dbid lazily on first use and rejects the value "000".
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.Sql;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AppIdUtil {
    private static List<String> appList;

    private static Logger log = Logger.getLogger(AppIdUtil.class);

    public static void initAppidList(String subSystemNames) {
        if (subSystemNames == null)
            subSystemNames = "";
        String[] split = subSystemNames.split(",");
        List<String> list = new ArrayList<String>();
        for (String string : split) {
            // Blank pieces are dropped and the rest trimmed, so " a, ,b ," yields [a, b], and a
            // null or empty input yields an empty list.
            if (string != null && !string.trim().equals("")) {
                list.add(string.trim());
            }
        }

        appList = list;
        log.info("初始化应用编号列表完成【" + appList + "】");
    }

    public static List<String> getAppidList() {
        if (appList == null) {
            log.error("未正确初始化应用编号列表，将返回空的应用编号列表");
            // The empty list is not stored, so this branch is taken on every call until
            // initAppidList runs.
            return new ArrayList<String>();
        } else {
            return appList;
        }
    }

    private static String systemDBID;

    public static void initActrualDBID() throws AppException {
        Sql sql = new Sql();
        StringBuffer sqlstr = new StringBuffer();
        sqlstr.setLength(0);
        sqlstr.append(" select csz  ");
        sqlstr.append("   from be3u.app_para  ");
        sqlstr.append("   where csbh = 'dbid' ");
        sql.setSql(sqlstr.toString());
        DataStore vds = sql.executeQuery();
        if (vds.rowCount() == 0)
            throw new AppException("该系统未维护DBID");
        // If several rows match, only the csz of the first row is used.
        systemDBID = vds.getString(0, "csz");

    }

    /**
     * 返回本系统的dbid代号
     */
    public static String getActrualDBID() throws AppException {
        // Queries only while the cached value is null or empty; once set, it is reused for the
        // life of the class.
        if (null == systemDBID || "".equals(systemDBID))
            AppIdUtil.initActrualDBID();
        if ("000".equals(systemDBID))
            throw new AppException("本系统DBID【" + systemDBID + "】不合法");
        return systemDBID;
    }

}
