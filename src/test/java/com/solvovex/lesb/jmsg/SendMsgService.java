package com.solvovex.lesb.jmsg;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.XMLUtil;
import com.solvovex.lesb.msg.msgclient.MSGClient;
import com.solvovex.lesb.workFlow.SIO;

/** Service for a try with mvn jetty:run (README): sends {text} from sourceappid to targetappid as msgtype. */
public class SendMsgService extends SIO {
	public DataObject send(DataObject para) throws Exception {
		DataObject content = new DataObject();
		content.put("text", para.getString("text"));
		DataObject result = new DataObject();
		result.put("seqid", MSGClient.sendMsg(para.getString("sourceappid"), para.getString("targetappid"), para.getString("msgtype"),
				para.getString("text"), XMLUtil.DataObjectToXmlString(content)));
		return result;
	}
}
