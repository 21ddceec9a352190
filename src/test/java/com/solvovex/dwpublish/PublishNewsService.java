package com.solvovex.dwpublish;

import com.solvovex.apps.dwpublish.publisher.PLHClient;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.workFlow.SIO;

/** Service for a try with mvn jetty:run (README): publishes {n} as news newsname/eventname of publisherid. */
public class PublishNewsService extends SIO {
	public DataObject publish(DataObject para) throws Exception {
		DataObject content = new DataObject();
		content.put("n", para.getString("n"));
		PLHClient.publishNews(para.getString("publisherid"), para.getString("newsname"), para.getString("eventname"), content);
		return new DataObject();
	}
}
