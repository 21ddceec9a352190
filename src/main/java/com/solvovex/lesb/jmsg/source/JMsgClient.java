/*
 * Sends a message from a source appid to a target appid, with the body given as a DataObject or a
 * string. The overloads fill a missing target jgtz with the target appid's first jgtz and turn a
 * DataObject body into XML. They then reach the string overload, which rejects a send to itself
 * and checks the size. It stores the message through STempMsg, makes sure a TempControl row
 * exists, and wakes the STempToBufferThread singleton. The caller gets back the seqid that
 * STempMsg assigned.
 */
package com.solvovex.lesb.jmsg.source;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.AppInstanceConfig;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.jmsg.common.AppJndiUtil;
import com.solvovex.lesb.servlet.LesbConfigListener;

public class JMsgClient
{
    
    /**
     * Always looks up the jgtz here, so the next overload skips its own lookup unless that lookup
     * returned null.
     */
    public static String sendMsg(String sourceAppid, String targetAppid, String msgContentType, String msgAbstract, DataObject msgBody)
            throws AppException
    {
        String targetJgtz = AppJndiUtil.findAppidFirstJgtz(targetAppid);

        return sendMsg(sourceAppid, targetAppid, targetJgtz, msgContentType, msgAbstract, msgBody);
    }

    public static String sendMsg(String sourceAppid, String targetAppid, String targetJgtz, String msgType, String msgAbstract,
            DataObject msgContent) throws AppException
    {

        if (targetJgtz == null)
            targetJgtz = AppJndiUtil.findAppidFirstJgtz(targetAppid);

        String strMsgContent = XMLUtil.DataObjectToXmlString(msgContent);

        return sendMsg(sourceAppid, targetAppid, targetJgtz, msgType, msgAbstract, strMsgContent);
    }

    public static String sendMsg(String sourceAppid, String targetAppid, String targetJgtz, String msgType, String msgAbstract,
            String msgContent) throws AppException
    {
        if (targetJgtz == null)
            targetJgtz = AppJndiUtil.findAppidFirstJgtz(targetAppid);

        // The source side is identified by this instance's actual DB id, and the self-send check
        // compares it with the target jgtz.
        String sourceJgtz = AppIdUtil.getActrualDBID();

        // targetAppid and the resolved targetJgtz must be non-null here, since equals is called on
        // them.
        if (targetAppid.equals(sourceAppid) && targetJgtz.equals(sourceJgtz))
            throw new AppException("请勿将消息发回给自身【" + sourceAppid + ":" + sourceJgtz + "】");

        // 检查消息内容大小
        checkOverMsgSize(sourceAppid, sourceJgtz, targetAppid, targetJgtz, msgContent);

        // The message row is written before the control row is checked, so a failure in
        // checkOrCreateControl leaves the message row already inserted.
        String seqid = STempMsg.insertNewTempMsg(sourceAppid, sourceJgtz, targetAppid, targetJgtz, msgType, msgAbstract, msgContent);
        TempControl.checkOrCreateControl(sourceAppid, AppIdUtil.getActrualDBID(), targetAppid, targetJgtz);

        // On the first send with messaging enabled, starts the temp-to-buffer thread; every send
        // then wakes it.
        if (!LesbConfigListener.isRunMsgTempToBuffer)
        {
            if(AppInstanceConfig.getInstance().isMsgAble())
            {
                LesbConfigListener.startJMsgTempToBufferThread();
                // The flag is set only when messaging is enabled, so while it is disabled every
                // send checks isMsgAble again.
                LesbConfigListener.isRunMsgTempToBuffer = true;
            }
        }
        STempToBufferThread.getInstance().notifyTempToBuffer();

        return seqid;
    }

    public static void checkOverMsgSize(String sourceAppid, String sourceJgtz, String targetAppid, String targetJgtz, String msgcontents)
            throws AppException
    {
        // getBytes uses the platform default charset, so the limit counts bytes in that encoding.
        // A null body throws NullPointerException.
        byte[] bytemsgcontents = msgcontents.getBytes();

        // The limit is 9765 * 1024 = 9 999 360 bytes; a body of exactly that size is already
        // rejected.
        if (bytemsgcontents.length >= 9765 * 1024)
            throw new AppException("您发送的从【" + sourceAppid + ":" + sourceJgtz + "】到【" + targetAppid + ":" + targetJgtz
                    + "】的消息过大，已经超过了9765K，请检查");

    }

}
