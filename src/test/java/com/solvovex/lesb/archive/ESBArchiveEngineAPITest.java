/*
 * Runs the archive API against an in-memory MongoDB-protocol server on loopback, which is started
 * once for the class and shut down after it. The tests write records with insertTS and read them
 * back with queryTS. Some also read the raw archived document from the same Mongo database the API
 * uses, to see whether a record was stored inline (archive_mode "1") or through GridFS ("2"). All
 * tests share the static server and API, and each uses its own tsid, so the order they run in does
 * not matter.
 */
package com.solvovex.lesb.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.lesb.archive.mongodb.ESBMongoDBEngineAPI;
import com.solvovex.lesb.util.TSUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import de.bwaldvogel.mongo.MongoServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ESBArchiveEngineAPITest {
	private static MongoServer server;
	private static ESBArchiveEngineAPI api;

	@BeforeClass
	public static void startArchive() throws Exception {
		// Port 0 makes the server bind a free loopback port; configure then reads the chosen port
		// back from the server.
		server = MongoArchive.start(0);
		// The settings rows, with archiving switched on and the server list naming this port, are
		// inserted before the default API is fetched on the next line.
		MongoArchive.configure(server, true);
		api = ESBArchiveEngineAPI.getDefaultESBArchiveEngineAPI();
	}

	@AfterClass
	public static void stopArchive() {
		server.shutdownNow();
	}

	@Test
	public void recordIsInsertedQueriedAndDeletedInlineOrThroughGridFS() throws Exception {
		DataObject small = new DataObject();
		small.put("tsid", "TS_SMALL");
		small.put("tsflag", "1");
		small.put("trcvarchar", null);
		small.put("create_time", new Date(1700000000000L));
		small.put("tacblob", new byte[] { 1, 2, 3 });
		// The small record holds a null, a Date and a byte array, so the round trip checks that
		// each type comes back as it went in.
		api.insertTS(small);
		DataObject back = api.queryTS("TS_SMALL");
		assertEquals("1", back.getString("tsflag"));
		assertNull(back.getString("trcvarchar"));
		assertEquals(new Date(1700000000000L), back.getDate("create_time"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getBlobAsByteArray("tacblob"));

		// 16000001 one-byte 'x' characters already exceed 16000000 serialised bytes before any
		// overhead is added, so this record must go to GridFS.
		char[] big = new char[16000001];
		Arrays.fill(big, 'x');
		DataObject large = new DataObject();
		large.put("tsid", "TS_LARGE");
		large.put("tacvarchar", new String(big));
		api.insertTS(large);
		assertEquals("2", archived("TS_LARGE").get("archive_mode"));
		assertEquals(16000001, api.queryTS("TS_LARGE").getString("tacvarchar").length());

		api.deleteTS("TS_SMALL");
		api.deleteTS("TS_LARGE");
		assertNull(api.queryTS("TS_SMALL"));
		assertNull(api.queryTS("TS_LARGE"));
		// fs.files is GridFS's default file collection, so a count of zero shows that deleteTS
		// also removed the large record's stored file.
		assertEquals(0, db().getCollection("fs.files").count());
	}

	/** Numbers keep their value, at the top and in a nested table's rows; the caller's rows are left as they are. */
	@Test
	public void longDecimalAndFloatValuesAreArchivedAsTheyAre() throws Exception {
		DataObject row = new DataObject();
		row.put("price", new BigDecimal("2.75"));
		row.put("count", 9876543210L);
		DataStore rows = new DataStore();
		rows.addRow(row);
		DataObject ts = new DataObject();
		ts.put("tsid", "TS_NUM");
		ts.put("stamp", 12345678901L);
		ts.put("amount", new BigDecimal("12.50"));
		ts.put("rate", 2.5f);
		ts.put("rows", rows);
		api.insertTS(ts);
		// The caller's nested row must still hold its BigDecimal after insertTS, so the archive
		// must not convert values in the caller's objects.
		assertEquals(new BigDecimal("2.75"), row.get("price"));
		DataObject back = api.queryTS("TS_NUM");
		assertEquals(12345678901L, back.get("stamp"));
		// A BigDecimal comes back as its string with its scale kept ("12.50", not "12.5"), while
		// the long keeps its type and the float 2.5f comes back as the Double 2.5.
		assertEquals("12.50", back.getString("amount"));
		assertEquals(2.5, back.get("rate"));
		DataObject backRow = back.getDataStore("rows").getRow(0);
		assertEquals("2.75", backRow.getString("price"));
		assertEquals(9876543210L, backRow.get("count"));
	}

	/** At most 16000000 bytes (Java-serialised) the record is stored inline, one byte more goes to GridFS. */
	@Test
	public void sixteenMillionSerialisedBytesIsTheLastInlineSize() throws Exception {
		char[] payload = new char[70000];
		Arrays.fill(payload, 'y');
		// The probe string has 70000 characters, more than 65535, so it is serialised in the same
		// long-string form as the real payload; subtracting its length leaves only the fixed
		// overhead. For example, if the probe serialises to 70090 bytes, base is 90 and the
		// payload gets 15999910 characters.
		int base = serialisedSize(new BasicDBObject("tsid", "TS_B0").append("tacvarchar", new String(payload))) - payload.length;
		payload = new char[16000000 - base];
		Arrays.fill(payload, 'y');
		for (int i = 0; i < 2; i++) {
			DataObject ts = new DataObject();
			ts.put("tsid", "TS_B" + i);
			// TS_B0 and TS_B1 have names of the same length, so the overhead is the same for both:
			// B0 totals exactly 16000000 bytes, and B1 has one extra 'y' and totals 16000001.
			ts.put("tacvarchar", new String(payload) + (i == 0 ? "" : "y"));
			api.insertTS(ts);
		}
		assertEquals("1", archived("TS_B0").get("archive_mode"));
		assertEquals("2", archived("TS_B1").get("archive_mode"));
	}

	private static DB db() throws Exception {
		// This is the database the archive API itself writes to, so tests can inspect its raw
		// collections.
		return ESBMongoDBEngineAPI.getDefaultMongoDBEngineAPI().getDB(TSUtil.MONGODB_INSTANCE_NAME);
	}

	private static DBObject archived(String tsid) throws Exception {
		// Returns the raw archived document, including archive_mode, which queryTS does not
		// expose.
		return db().getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME()).findOne(new BasicDBObject("tsid", tsid));
	}

	private static int serialisedSize(Object o) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		// ObjectOutputStream buffers its block data, so it is flushed before the size is read; the
		// size includes the stream header.
		oos.flush();
		return bos.size();
	}
}
