/*
 * Writes a news item to the temporary table, makes sure a control record exists for the publisher
 * on this database, starts the temp-to-buffer transfer thread the first time through, and then
 * wakes it so the new row is picked up.
 */
package com.solvovex.dwpublish.publiser;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.jmsg.common.AppIdUtil;
import com.solvovex.lesb.servlet.LesbConfigListener;

/**
 * 名称:com.solvovex.dwpublish.publiser.JPLHClient<br>
 * 描述：将新闻写入临时表，并唤醒临时表到缓冲表的转移线程
 */
public class JPLHClient {

	public static void publish(String publisherid, String newsName, String eventName, DataObject newsContent) throws AppException {
		PTempNews.insertNewTempNews(publisherid, newsName, eventName, newsContent);
		TempNewsControl.checkOrCreateControl(publisherid, AppIdUtil.getActrualDBID());
		
		if (!LesbConfigListener.isRunNewsTempToBuffer) {
			LesbConfigListener.startJNewsTempToBufferThread();
			LesbConfigListener.isRunNewsTempToBuffer = true;
		}
		
		PTempNewsToBufferThread.getInstance().notifyPTempNewsToBuffer();
	}

}
