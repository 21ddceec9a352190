package com.solvovex.lesb.archive;

import com.solvovex.framework.exception.AppException;
import com.solvovex.lesb.TestDb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Test and run helper: a MongoDB-protocol server (mongo-java-server) on loopback, the settings rows that
 * point the archive at it, and moving a live transaction record into the archive as an archiving job would.
 * <pre>
 * mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.solvovex.lesb.archive.MongoArchive -Dexec.args="serve 27017"
 * mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.solvovex.lesb.archive.MongoArchive -Dexec.args="archive TSID"
 * </pre>
 */
public final class MongoArchive {
	private MongoArchive() {
	}

	public static void main(String[] args) throws Exception {
		if ("serve".equals(args[0])) {
			MongoServer server = start(Integer.parseInt(args[1]));
			System.out.println("MongoDB protocol on " + server.getLocalAddress());
			Thread.currentThread().join();
		} else {
			archive(args[1]);
			System.out.println("archived " + args[1]);
		}
	}

	/** Starts the server on 127.0.0.1 (port 0: a free one, see getLocalAddress()). */
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}

	/** Inserts the rows the archive reads: dbid, support_archive_ts=true (if archiveOn) and the server list. */
	public static void configure(MongoServer server, boolean archiveOn) throws AppException {
		insert("be3u.app_para", "dbid", "A1");
		if (archiveOn) {
			insert("sep.syspara", "support_archive_ts", "true");
		}
		insert("sep.mongodb_config", "MONGODB_SERVER_LIST", "127.0.0.1:" + server.getLocalAddress().getPort());
		insert("sep.mongodb_config", "CONNECTION_SPER_HOST", "10");
		insert("sep.mongodb_config", "THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER", "5");
		insert("sep.mongodb_config", "CONNECT_TIME_OUT", "10000");
		insert("sep.mongodb_config", "MAX_WAIT_TIME", "10000");
	}

	private static void insert(String table, String name, String value) throws AppException {
		TestDb.update("insert into " + table + " values (?, ?)", name, value);
	}

	/** Copies the live record into the archive, deletes it from the live table and marks it archived (gdbz=1). */
	public static void archive(String tsid) throws AppException {
		ESBArchiveEngineAPI.getDefaultESBArchiveEngineAPI().insertTS(
				TestDb.query("select * from dwlesb.tradingcredential where tsid = ?", tsid).getRow(0));
		TestDb.update("delete from dwlesb.tradingcredential where tsid = ?", tsid);
		TestDb.update("update dwlesb.tradingarchiving set gdbz = '1' where tsid = ?", tsid);
	}
}
