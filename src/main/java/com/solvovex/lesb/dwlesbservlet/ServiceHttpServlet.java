/*
 * Base for GBK XML-over-HTTP endpoints. It reads the serviceName, operationName and xmlPara
 * request parameters. It answers two built-in service names itself and hands every other request
 * to the subclass's executeService. A LESBException from any of those steps is turned into the
 * response text by ServiceExceptionHandler. The call is then optionally recorded through RecordLog
 * and the result is written back as GBK text/xml.
 */
package com.solvovex.lesb.dwlesbservlet;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.Sql;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceengine.ServiceExceptionHandler;
import com.solvovex.lesb.util.RecordLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ServiceHttpServlet
 */
public abstract class ServiceHttpServlet extends HttpServlet {
    private Logger logger = Logger.getLogger(this.getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Overwritten on each request; the logging step below reads its own local copy instead.
     */
    public String jbr;//操作人（取调用者IP）

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doPost(req, resp);
    }


    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The encoding must be set before the first getParameter call, or GBK parameters would be
        // decoded with the container default.
        request.setCharacterEncoding("GBK");
        response.setCharacterEncoding("GBK");

        Date starttime = new Date();
        String strResult = "";
        String serviceName = null;
        String operationName = null;
        String xmlPara = null;
        try {
            // 获取请求参数
            serviceName = getOneParaFromRequestNotEmpty(request, "serviceName");
            jbr = request.getRemoteAddr();
            // A fixed acknowledgment that needs neither operationName nor xmlPara.
            if ("TestDwlesbServlet".equals(serviceName)) {
                strResult = "<?xml version=\"1.0\" encoding=\"GBK\"?><p><s invokeType=\"dwlesbservlet\" /></p>";
            } else if ("Handshake".equals(serviceName)) {
                try {
                    Sql sql = new Sql();
                    // A trivial query that checks the database is reachable; a failure surfaces as
                    // a LESBException and is answered through ServiceExceptionHandler.
                    sql.setSql("select 1 from dual");
                    sql.executeQuery();
                    strResult = "<?xml version=\"1.0\" encoding=\"GBK\"?><p><s invokeType=\"dwlesbservlet\" /></p>";
                } catch (AppException e) {
                    throw new LESBException(e.getMessage());
                }

            } else {
                operationName = getOneParaFromRequestNotEmpty(request, "operationName");
                xmlPara = getOneParaFromRequestNotEmpty(request, "xmlPara");
                // 对非集成模式的请求解码
                String dencodeXmlPara = xmlPara;
                // Text that starts with the GBK XML header or ends with </p> is taken as already
                // plain XML. Anything else is URL-decoded as GBK, so "%3Cp%3E" becomes "<p>" and
                // any '+' becomes a space.
                if (xmlPara.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?><p>") || xmlPara.endsWith("</p>")) {
                    // 判断是否直连方式
                } else {
                    dencodeXmlPara = URLDecoder.decode(xmlPara, "GBK");
                }

                // 业务处理
                if (AppInstanceConfig.getInstance().isEsbdebug()) {
                    logger.info("进入Servlet接口，服务名【" + serviceName + "】，操作名【" + operationName + "】，参数【" + xmlPara + "】");
                    logger.info("解码后参数【" + dencodeXmlPara + "】");
                }
                // The subclass receives the decoded XML, and its returned string is sent back
                // unchanged.
                strResult = executeService(serviceName, operationName, dencodeXmlPara);
            }
        } catch (LESBException e) {
            int errcode = ExceptionCode.defaultCode;
            String errtext = "在ServiceHttpServlet类中，执行服务【" + serviceName + "】接口【" + operationName + "】，提供服务,异常：";
            logger.error(errcode + errtext, e);
            strResult = ServiceExceptionHandler.handleException(e);
        }
        // 写日志
        if (AppInstanceConfig.getInstance().isEsblog()) {
            // This local copy shadows the jbr field for the logging call.
            String jbr = request.getRemoteAddr();
            // 参数：应用名称，应用实例编号，服务名，操作名，请求参数，返回参数，调用客户端地址，服务开始时间，报文开始时间，调用结束时间
            RecordLog.logRecord("seflesb(" + AppInstanceConfig.getInstance().getLesbVersion() + ")服务提供者", AppInstanceConfig.getInstance().getAppInstanceId(), serviceName, operationName, xmlPara, strResult, jbr, starttime, starttime, new Date());
        }
        BufferedWriter bw = null;
        // return text to  sending end
        try {
            response.setContentType("text/xml;charset=GBK");
            response.addHeader("Access-Control-Allow-Origin", "*");
            bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "GBK"));
            bw.write(strResult);
            bw.flush();
        } catch (Exception e) {
            String errtxt = "在ServiceHttpServlet类中，执行服务【" + serviceName + "】接口【" + operationName + "】，提供服务,返回数据，异常";
            logger.error(errtxt, e);
            strResult = ServiceExceptionHandler.handleException(new LESBException(errtxt + e.getMessage()));
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }


    /**
     * Implementations return the response text; a thrown LESBException is formatted by the handler
     * in doPost.
     */
    protected abstract String executeService(String servicename, String operationname, String param) throws LESBException;

    /**
     * 从request中获取参数，检查不能为空(null和空字符串)
     */
    protected String getOneParaFromRequestNotEmpty(HttpServletRequest request, String paraname) throws LESBException {
        // A value made only of spaces passes both checks and is returned as is.
        String para = request.getParameter(paraname);
        if (para == null) {
            throw new LESBException("从request中获取的[" + paraname + "]为null");
        } else if (para.isEmpty()) {
            throw new LESBException("从request中获取的[" + paraname + "]为空");
        }
        return para;
    }
}
