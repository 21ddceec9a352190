/*
 * Serves a JSON request/response endpoint. The whole request body is read as one JSON object whose
 * SAFEINFO, YWLX, JYLSH and INPUT keys give the caller info, operation name, serial number and
 * input text. Operation TEST01 echoes the parsed input back. Any other operation is looked up in
 * ServiceRegistry, must carry availability flag "1", and is run through ServiceAdapterForObject.
 * Each outcome, success or failure, is formatted by ParaAnalytic.wdOutput with a return code,
 * optionally recorded through RecordLog, and written back as UTF-8 JSON.
 */
package com.solvovex.lesb.dwlesbservlet;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.exception.ExceptionCode;
import com.solvovex.lesb.exception.LESBException;
import com.solvovex.lesb.serviceengine.ServiceClass;
import com.solvovex.lesb.serviceengine.ServiceRegistry;
import com.solvovex.lesb.serviceprovider.ServiceAdapterForObject;
import com.solvovex.lesb.util.ParaAnalytic;
import com.solvovex.lesb.util.RecordLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet implementation class ServiceHttpJsonServlet
 */
public class ServiceHttpJsonServlet extends HttpServlet {
    private Logger logger = Logger.getLogger(this.getClass());
    private static final long serialVersionUID = 1L;


    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is handled exactly like POST, so a GET must also carry the JSON in its body.
        this.doPost(req, resp);
    }


    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        Date starttime = new Date();
        String strjsonResult = "";
        // Defaults to the server's own address and is replaced only if the body has a SAFEINFO
        // key.
        String safeinfo = request.getLocalAddr();
        // Only the generic Exception handler leaves this default in place; the other handlers set
        // 000001 or EEEEE1.
        String ireturn = "NNNNNN";
        String msgreturn = "";
        String operationName = null;
        String jylsh = "";
        String input = null;
        BufferedReader br = request.getReader();
        String str = "";
        String jsonpara = "";
        // Lines are joined with no separator, so line breaks in the body are dropped before
        // parsing.
        while ((str = br.readLine()) != null) {
            jsonpara += str;
        }
        try {
            JSONObject jsondata = new JSONObject(jsonpara);
            Iterator<String> keyiterator = jsondata.keys();
            while (keyiterator.hasNext()) {
                String key = keyiterator.next();
                // Keys are compared in upper case, so "ywlx" and "Ywlx" both count; if two
                // spellings of one key occur, the one iterated last wins.
                if ("SAFEINFO".equals(key.toUpperCase())) {
                    safeinfo = jsondata.getString(key);
                } else if ("YWLX".equals(key.toUpperCase())) {
                    operationName = jsondata.getString(key);
                } else if ("JYLSH".equals(key.toUpperCase())) {
                    jylsh = jsondata.getString(key);
                } else if ("INPUT".equals(key.toUpperCase())) {
                    input = jsondata.getString(key);
                }
            }
            // TEST01 skips the registry and availability check, so it works even with no services
            // registered.
            if ("TEST01".equals(operationName)) {
                ireturn = "000000";
                msgreturn = "恭喜测试成功，返回输入信息";
                DataObject inputDataObject = ParaAnalytic.wdInput(input);
                strjsonResult = ParaAnalytic.wdOutput(jylsh, operationName, inputDataObject, ireturn, msgreturn, safeinfo);
            } else {

                DataObject inputDataObject = ParaAnalytic.wdInput(input);
                ServiceClass serviceClass = ServiceRegistry.getServiceClassByOperationName(operationName);
                // An operation name unknown to the registry becomes a business error with return
                // code 000001.
                if (serviceClass == null) {
                    throw new LESBException("服务调用类不存在!");
                }

                // 不可用则报错
                if (!"1".equals(serviceClass.getAvailableflag())) {
                    throw new LESBException("当前业务接口不可用,暂未开放");
                }

                ServiceAdapterForObject serviceAdapterForObject = new ServiceAdapterForObject();
                DataObject outputDataOject = serviceAdapterForObject.invokeService(serviceClass, inputDataObject);
                ireturn = "000000";
                msgreturn = "";
                strjsonResult = ParaAnalytic.wdOutput(jylsh, operationName, outputDataOject, ireturn, msgreturn, safeinfo);
            }
        } catch (LESBException e) {
            // Business failures answer with code 000001 and the exception text. If wdOutput itself
            // fails here, strjsonResult stays "" and an empty body is sent.
            int errcode = ExceptionCode.defaultCode;
            String errtext = "执行业务接口【" + operationName + "】，提供服务,异常：";
            logger.error(errcode + errtext, e);
            DataObject output = new DataObject();
            ireturn = "000001";
            msgreturn = "业务异常:" + e.getMessage();
            try {
                strjsonResult = ParaAnalytic.wdOutput(jylsh, operationName, output, ireturn, msgreturn, safeinfo);
            } catch (JSONException es) {
                logger.error(errcode + errtext, es);
            } catch (AppException es) {
                logger.error(errcode + errtext, es);
            }
        } catch (AppException e) {
            int errcode = ExceptionCode.defaultCode;
            String errtext = "执行业务接口【" + operationName + "】，提供服务,异常：";
            logger.error(errcode + errtext, e);
            DataObject output = new DataObject();
            ireturn = "000001";
            msgreturn = "业务异常:" + e.getMessage();
            try {
                strjsonResult = ParaAnalytic.wdOutput(jylsh, operationName, output, ireturn, msgreturn, safeinfo);
            } catch (JSONException es) {
                logger.error(errcode + errtext, es);
            } catch (AppException es) {
                logger.error(errcode + errtext, es);
            }
        } catch (JSONException e) {
            int errcode = ExceptionCode.defaultCode;
            String errtext = "执行业务接口【" + operationName + "】，提供服务,异常：";
            logger.error(errcode + errtext, e);
            DataObject output = new DataObject();
            // EEEEE1 marks a body that could not be parsed as JSON or lacked a string value for a
            // read key.
            ireturn = "EEEEE1";
            msgreturn = "报文格式有误:" + e.getMessage();
            try {
                strjsonResult = ParaAnalytic.wdOutput(jylsh, operationName, output, ireturn, msgreturn, safeinfo);
            } catch (JSONException es) {
                logger.error(errcode + errtext, es);
            } catch (AppException es) {
                logger.error(errcode + errtext, es);
            }
        } catch (Exception e) {
            int errcode = ExceptionCode.defaultCode;
            String errtext = "执行业务接口【" + operationName + "】，提供服务,异常：";
            logger.error(errcode + errtext, e);
            DataObject output = new DataObject();
            // The return code is left as it stands, normally NNNNNN, and the raw exception message
            // is returned.
            msgreturn = e.getMessage();
            try {
                strjsonResult = ParaAnalytic.wdOutput(jylsh, operationName, output, ireturn, msgreturn, safeinfo);
            } catch (JSONException es) {
                logger.error(errcode + errtext, es);
            } catch (AppException es) {
                logger.error(errcode + errtext, es);
            }
        }
        // 写服务运行日志
        if (AppInstanceConfig.getInstance().isEsblog()) {
            try {
                // The service name is the serial number minus its last 20 characters. For example,
                // a 26-character JYLSH yields its first 6 characters, and anything 20 characters
                // or shorter yields "".
                String serviceName = jylsh.substring(0, Math.max(0, jylsh.length() - 20));
                String jbr = request.getRemoteAddr();
                // The start time fills both the service-start and message-start slots; logging
                // failures are printed and never change the response.
                RecordLog.logRecord("seflesb(" + AppInstanceConfig.getInstance().getLesbVersion() + ")服务提供者", AppInstanceConfig.getInstance().getAppInstanceId(), serviceName, operationName, jsonpara, strjsonResult, jbr, starttime, starttime, new Date());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // return text to  sending end
        BufferedWriter bw = null;
        try {
            response.setContentType("application/json; charset=UTF-8");
            // The wildcard header lets a browser page from any origin read the response.
            response.addHeader("Access-Control-Allow-Origin", "*");
            bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
            bw.write(strjsonResult);
            bw.flush();
        } catch (Exception e) {
            String errtxt = "执行业务接口【" + operationName + "】，提供服务,返回数据，异常:";
            logger.error(errtxt, e);
            // The finally block still runs after this return and closes the writer.
            return;
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

}
