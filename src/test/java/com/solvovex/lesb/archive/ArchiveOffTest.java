/*
 * Starts an in-memory Mongo server through MongoArchive, configures it with archiving off, and
 * stores an archived record for a tsid that is absent from the live table. readTRC,
 * TSEngine.getTFC and TSUtil.setTFC must each report the tsid as missing, which shows that none of
 * them falls back to the archive.
 */
package com.solvovex.lesb.archive;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.DataObject;
import com.solvovex.lesb.util.TSDataUtil;
import com.solvovex.lesb.util.TSUtil;
import com.solvovex.lesb.workFlow.TSEngine;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import org.junit.Test;

/** With support_archive_ts off, a tsid missing from the live table is missing, although the archive holds it. */
public class ArchiveOffTest {
	@Test
	public void archiveIsNotReadWhenArchivingIsOff() throws Exception {
		MongoServer server = MongoArchive.start(0);
		MongoClient client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
		try {
			// false turns archive support off. Only this keeps the record inserted next out of
			// reach.
			MongoArchive.configure(server, false);
			client.getDB(TSUtil.MONGODB_INSTANCE_NAME).getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME())
					.insert(new BasicDBObject("tsid", "TA1_OFF").append("archive_mode", "1").append("tsflag", "1"));
			DataObject para = new DataObject();
			para.put("tsid", "TA1_OFF");
			try {
				TSDataUtil.readTRC("TA1_OFF");
				fail();
			} catch (AppException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("不存在tsid为[TA1_OFF]的交易服务"));
			}
			try {
				new TSEngine().getTFC(para);
				fail();
			} catch (AppException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("不存在tsid为[TA1_OFF]的交易服务"));
			}
			try {
				// setTFC is a write, yet it too must first find the tsid and fail.
				TSUtil.setTFC("TA1_OFF", para);
				fail();
			} catch (AppException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("不存在tsid为[TA1_OFF]的交易服务"));
			}
		} finally {
			client.close();
			// Runs in finally, so the server stops even when a check fails.
			server.shutdownNow();
		}
	}
}
