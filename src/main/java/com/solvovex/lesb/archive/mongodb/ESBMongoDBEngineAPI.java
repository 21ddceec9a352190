/*
 * Stores, reads and deletes archived records keyed by "tsid" in one MongoDB collection, through a
 * single connection pool that is created lazily and shared by the whole process. insertTS converts
 * a framework DataObject into a BasicDBObject and Java-serializes it to measure its size. Small
 * records are inserted whole with archive_mode "1". Larger ones are saved as a GridFS file, and a
 * small pointer document with archive_mode "2" and gridfsid is inserted instead. queryTS and
 * deleteTS follow the same pointer, and the private converters recurse through nested DataObject,
 * DataStore and BasicDBList values in both directions.
 */
package com.solvovex.lesb.archive.mongodb;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.BlobUtil;
import com.solvovex.framework.util.DataObject;
import com.solvovex.framework.util.DataStore;
import com.solvovex.framework.util.DataStoreUtil;
import com.solvovex.framework.util.DateUtil;
import com.solvovex.framework.util.StringUtil;
import com.solvovex.lesb.util.TSUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bson.types.ObjectId;
import org.json.JSONArray;

public class ESBMongoDBEngineAPI
{
	/**
	 * The field is volatile so that the double-checked locking in getDefaultMongoDBEngineAPI never
	 * hands another thread a reference to an instance that is only partly constructed.
	 */
	private static volatile ESBMongoDBEngineAPI mdb = null;
	/**
	 * Holds the pool built in the constructor; every public method reads it and none reassigns it.
	 */
	private Mongo mongo;
	
	/**
	 * The unlocked check skips the lock once the instance exists. The check inside the lock stops
	 * two threads that both saw null from building two pools. If construction fails, the exception
	 * is wrapped in AppException and mdb stays null, so the next call tries again.
	 */
	public static ESBMongoDBEngineAPI getDefaultMongoDBEngineAPI() throws AppException{
		if(mdb == null) {
			synchronized(ESBMongoDBEngineAPI.class) {
				if(mdb == null) {
					try {
						mdb = new ESBMongoDBEngineAPI();
					} catch (Exception e) {
						e.printStackTrace();
						throw new AppException(e);
					}
				}
			}
		}
		return mdb;
	}
	
	/**
     * 初始化连接池
     * @throws Exception
     */
	private ESBMongoDBEngineAPI() throws Exception {
		try {
			if (mongo == null) {//创建单实例连接池
				ESBMongoDBConfigBean mbean = new ESBMongoDBConfigBean();
				// 设置连接池参数
				MongoOptions options = new MongoOptions();
				// 是否会自动重试打开socket
				options.autoConnectRetry = mbean.isAUTOCONNECT_RETRY();
				// 对于给定的主机，允许的连接最大数量
				options.connectionsPerHost = mbean.getCONNECTION_SPER_HOST();
				// 如果该值为true,驱动将保证每一次写的安全性，如果为false,将不保证安全性
				options.safe = mbean.isSAFE();
				// 写操作需要确认的节点数
				options.w = mbean.getW();
				/*
				 * 如果j为false，不等待日志提交即返回。如果为true,只有日志提交了才返回。
				 */
				options.j = mbean.isJ();
				/*
				 * 如果fsync为false，不等待所有数据文件同步刷新到磁盘即返回。
				 */
				options.fsync = mbean.isFSYNC();
				//Socket层活动设置，如果长时间没有数据交流打开的话，一方发现另一方没有反应，会自动关闭自身的连接
				options.socketKeepAlive = mbean.isSET_SOCKET_KEEP_ALIVE();
				options.setSocketKeepAlive(mbean.isSET_SOCKET_KEEP_ALIVE());
				//如果连接由于网络错误导致失败，自动重试连接的最大时间（毫秒）
				options.maxAutoConnectRetryTime = mbean.getSET_MAX_AUTO_CONNECT_RETRY_TIME();
				options.setMaxAutoConnectRetryTime(mbean.getSET_MAX_AUTO_CONNECT_RETRY_TIME());
				//线程等待可用连接的最大时间
				options.maxWaitTime = mbean.getMAX_WAIT_TIME();
				//Socket超时
				options.socketTimeout = mbean.getSOCKET_TIME_OUT();
				//连接超时时间，为连接到数据库的超时设置
				options.connectTimeout = mbean.getCONNECT_TIME_OUT();
				//该乘数乘上ConnectionsPerHost就是允许等待连接的线程数量，超出的进行排队。
				options.threadsAllowedToBlockForConnectionMultiplier = mbean.getTHREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER();

				// Parses a comma-separated list of "host:port" entries; for example
				// "hostA:27017,hostB:27018" yields two ServerAddress objects with ports 27017 and
				// 27018.
				List<ServerAddress> addrs = new ArrayList<ServerAddress>();		
				String[] mongoDB_addr_arr = mbean.getMONGODB_SERVER_LIST().split(",");
				for(int i = 0; i < mongoDB_addr_arr.length; i ++) {
					String mongoDB_addr = mongoDB_addr_arr[i];
					//分割的时候需要判断分割结果，有可能为空的
					if(mongoDB_addr == null || "".equals(mongoDB_addr)) {
						throw new Exception("连接池列" + mbean.getMONGODB_SERVER_LIST() + "配置有问题，请检查！");
					}
					//分割IP:PORT的
					String[] mongoDB_IP = mongoDB_addr.split(":");
					//分割结果的第一个为IP,第二个为PORT
					if(mongoDB_IP.length != 2) {
						throw new Exception("连接池列" + mbean.getMONGODB_SERVER_LIST() + "配置有问题，请检查！");
					}
					//将单节点的mongodb的IP和端口放入维护节点列表
					addrs.add(new ServerAddress(mongoDB_IP[0], Integer.parseInt(mongoDB_IP[1])));
				}	
				// 创建连接池实例
				mongo = new Mongo(addrs, options);
				//设置默认写关注
				mongo.setWriteConcern(options.getWriteConcern());
			}
		} catch (MongoException e) {
			// Only driver exceptions are translated into this message; other failures propagate as
			// they are.
			e.printStackTrace();
			throw new Exception("连接池打开失败,无法与MongoDB连接!" + e.getMessage());
		}
    }
	
	//数据库还是用可以用string传参的,字段则不行，主要是因为getCollection的入参是string这个没办法改
	public DB getDB(String db_name) {
		return mongo.getDB(db_name);	
	}
	/** 获取表实例对象
	 * @param db_name
	 * @param collection_name
	 * @return
	 */
	public DBCollection getDBCollection(String db_name, String collection_name) {
		return mongo.getDB(db_name).getCollection(collection_name);
	}
	
	/**查询archive_ts_instance库下，归档表中tsid对应的数据
	 * @param tsid
	 * @return
	 * @throws AppException 
	 */
	public DataObject queryTS(String tsid) throws AppException {
		//校验入参tsid
		if(tsid == null || "".equals(tsid)) {
			throw new AppException("调用接口MongoDBEngineAPI.queryTS时出错：入参[tsid]为空。");
		}
		//创建查询条件对象
		BasicDBObject ts_query_obj = new BasicDBObject();
		//创建条件
		ts_query_obj.put("tsid", tsid);
		//查询
		DBObject ts_mongo_obj = mongo.getDB(TSUtil.MONGODB_INSTANCE_NAME).getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME()).findOne(ts_query_obj);
		//校验查询结果
		if(ts_mongo_obj == null) {//查询不到记录
			return null;
		}
		//查询结果转换
		DataObject ts_do = convertDBObject2DataObject(ts_mongo_obj);
		
		// Mode "1" means the whole record is stored inline. Any other value is treated as a
		// pointer to a GridFS file.
		String archive_mode = ts_do.getString("archive_mode");
		if(archive_mode.equals("1")) {
			return ts_do;
		} else {
			//数据存放在GridFS中，按gridfsid取出
			DB db = mongo.getDB(TSUtil.MONGODB_INSTANCE_NAME);
			// insertTS stored gridfsid as an ObjectId, but the conversion above turns it into its
			// hex string through the final else branch, so it is parsed back into an ObjectId
			// here.
			ObjectId gridfsid = new ObjectId(ts_do.getString("gridfsid"));
			GridFS gridFS = new GridFS(db);
			BasicDBObject query = new BasicDBObject("_id",gridfsid);//findone的用_id

			GridFSDBFile gridFSDBFile = gridFS.findOne(query);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			try {
				gridFSDBFile.writeTo(outStream);
			} catch (IOException e) {
				e.printStackTrace();
				throw new AppException(e);
			}
			//取出对象
			BasicDBObject tradingcredential_db = (BasicDBObject)toObject(outStream.toByteArray());
			//转化一下格式
			ts_do = convertDBObject2DataObject(tradingcredential_db);
			return ts_do;
		}

	}
	/**
	 * 序列化后不超过16000000字节的直接存储，超过的储存在GridFS中
	 * @param ts_do
	 * @throws AppException 
	 */
	public void insertTS(DataObject ts_do) throws AppException {
		//校验入参ts_do为空
		if(ts_do == null || ts_do.isEmpty()) {
			throw new AppException("调用接口MongoDBEngineAPI.insertTS时出错：入参[ts_do]为空。");
		}
		//得到tsid
		String tsid = ts_do.getString("tsid", "");	
		//校验入参ts_do里的tsid
		if(tsid == null || "".equals(tsid)) {
			throw new AppException("调用接口MongoDBEngineAPI.insertTS时出错：入参[ts_do]中tsid为空。");
		}
		
		DB db = mongo.getDB(TSUtil.MONGODB_INSTANCE_NAME);
		//dataobject数据转化
		BasicDBObject ts_mongo_obj = convertDataObject2DBObject(ts_do);
		//复杂对象序列化
		byte[] ts_mongo_obj_byte = toByteArray(ts_mongo_obj);
		int ts_size = ts_mongo_obj_byte.length;//得到序列化后的byte大小
		// On the inline branch the serialized bytes are only used for the size test; the converted
		// object itself is inserted.
		if(ts_size <= 16000000) {//mongodb文档的最大安全尺寸	
			// requestStart binds this thread to one pooled connection until requestDone, which
			// runs when the insert fails too.
			db.requestStart();
			try {
				//创建条件
				ts_mongo_obj.put("archive_mode", "1");
				//校验插入
				db.getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME()).insert(ts_mongo_obj, WriteConcern.SAFE);
			} finally {
				db.requestDone();
			}
		} else {
			// The GridFS save and the pointer insert run on the same pooled connection, the same
			// pairing that the inline branch uses.
			db.requestStart();
			try {
				GridFS gridFS = new GridFS(db);
				// The file is saved first because the pointer document needs the ObjectId that the
				// save assigns.
				ObjectId gridfsid = (ObjectId) saveGridFS(ts_mongo_obj_byte, tsid, gridFS);
				//创建grid-fs的主结构对象，只有主键和大数据存放的标记
				BasicDBObject grid_fs_obj = new BasicDBObject();
				grid_fs_obj.put("tsid", tsid);
				grid_fs_obj.put("gridfsid", gridfsid);
				grid_fs_obj.put("archive_mode", "2");
				//校验插入
				db.getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME()).insert(grid_fs_obj, WriteConcern.SAFE);
			} finally {
				db.requestDone();
			}
		}
	}
	
	/**删除archive_ts_instance库下，归档表中tsid对应的数据
	 * @param tsid
	 * @throws AppException 
	 */
	public void deleteTS(String tsid) throws AppException {
		//校验入参tsid为空
		if(tsid == null || "".equals(tsid)) {
			throw new AppException("调用接口MongoDBEngineAPI.deleteTS时出错：入参[tsid]为空。");
		}
		BasicDBObject ts_obj = new BasicDBObject();
		ts_obj.put("tsid", tsid);
		DB db = mongo.getDB(TSUtil.MONGODB_INSTANCE_NAME);
		db.requestStart();
		try {
			DBObject ts_mongo_obj = db.getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME()).findOne(ts_obj);
			if(ts_mongo_obj != null) {
				String archive_mode = ts_mongo_obj.get("archive_mode").toString();
				// The GridFS file is removed while the pointer document still exists, because the
				// gridfsid needed to find the file is read only from that document.
				if(archive_mode != null && archive_mode.equals("2")){//存放在GridFS中的，把该ID所查到的gridfsid在gridfs中删掉
					ObjectId gridfsid = new ObjectId(ts_mongo_obj.get("gridfsid").toString());
					GridFS gridFS = new GridFS(db);
					gridFS.remove(gridfsid);		
				}
				// Removes every document whose tsid matches, not just the one that was read.
				db.getCollection(TSUtil.getARCHIVE_TS_COLLECTION_NAME()).remove(ts_obj, WriteConcern.SAFE);
			}
		} finally {
			db.requestDone();
		}
	}
	
	/**
	 * Saves the bytes as a GridFS file named by the given file name (insertTS passes the tsid) and
	 * returns the id the driver assigned, which insertTS casts to ObjectId.
	 */
	private Object saveGridFS(byte[] in, String fileName, GridFS gridFS) {
		GridFSInputFile gridFSInputFile = gridFS.createFile(in);
		gridFSInputFile.setFilename(fileName);
		gridFSInputFile.save();
		
		return gridFSInputFile.getId();
	}
	/**
	 * 序列化
	 * @param obj
	 * @return
	 * @throws AppException 
	 */
	private byte[] toByteArray(Object obj) throws AppException {
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			bytes = bos.toByteArray();
			oos.close();
			bos.close();
			
			return bytes;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		}
	}
	
	/**
	 * Reverses toByteArray; both stream failures and unknown classes become AppException.
	 */
	private Object toObject(byte[] bytes) throws AppException {
		Object obj = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis);
			obj = ois.readObject();
			ois.close();
			bis.close();
			
			return obj;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		}
	}
	/**
	 * 将DataObject对象据格式转换，支持null与基本类型
	 * @param do_obj
	 * @return
	 * @throws AppException
	 */
	private BasicDBObject convertDataObject2DBObject(DataObject do_obj) throws AppException {	
        BasicDBObject mongo_obj = new BasicDBObject();
		Iterator<String> iterator = do_obj.keySet().iterator();
		while(iterator.hasNext()) {
			//取出变量名称
			String var_name = iterator.next();
			//取出变量值
			Object var_value = do_obj.get(var_name);
			if(var_value == null) {
				mongo_obj.put(var_name, null);
			} else if(var_value instanceof JSONArray) {
				//转化为datastore
				mongo_obj.put(var_name, DataStoreUtil.parseJSON(var_value.toString()));
			} else if(var_value instanceof java.lang.Double) {
				mongo_obj.put(var_name, ((Double)var_value).doubleValue());
			} else if(var_value instanceof java.util.Date) {//日期格式化为字符串存储
				// A Date is written as text in the pattern yyyyMMddHHmmss, so it is read back as
				// that string, not as a Date.
				mongo_obj.put(var_name, DateUtil.FormatDate((Date) var_value, "yyyyMMddHHmmss"));
			}else if(var_value instanceof java.lang.Number) {
				// BSON has no decimal type here, so BigDecimal and BigInteger are stored as their text.
				mongo_obj.put(var_name, var_value instanceof BigDecimal || var_value instanceof BigInteger ? var_value.toString() : var_value);
			} else if(var_value instanceof java.lang.Boolean) {
				mongo_obj.put(var_name, ((Boolean)var_value).booleanValue());
			} else if(var_value instanceof DataStore){
				// A DataStore is stored as a rebuilt DataStore from regularizeDataStore, not as a
				// BasicDBList.
				mongo_obj.put(var_name, regularizeDataStore((DataStore) var_value));
			} else if(var_value instanceof DataObject){
				//用递归将内层的内容用递归改写成mongodb认可的数据结构--BasicDBObject
				BasicDBObject basic_mongo_obj = convertDataObject2DBObject((DataObject) var_value);
				mongo_obj.put(var_name, basic_mongo_obj);
			} else if(var_value instanceof java.sql.Blob) {
				//如果是blob类型，就转换为byte[]来入库
				Blob value_blob = (Blob) var_value;
				byte[] value_bytes = new byte[4096];
				if(value_blob != null) {
					value_bytes = BlobUtil.getBytes(value_blob);
				}
				mongo_obj.put(var_name, value_bytes);
			} else if(var_value instanceof java.sql.Clob) {
				//如果是clob类型，就转换为字符串来入库
				Clob value_clob = (Clob) var_value;
				String value_str = "";
				if(value_clob != null) {
					try {
						value_str = StringUtil.clob2string(value_clob);
					} catch (AppException e) {
						throw new AppException(e);
					}
				}
				mongo_obj.put(var_name, value_str);				
			} else if(var_value instanceof byte[]) {
				mongo_obj.put(var_name, var_value);
			} else {
				mongo_obj.put(var_name, var_value.toString());
			}
		}
		return mongo_obj;
	}
	
	
	/**
	 * 本方法用来将数据存库前，格式化数据
	 */
	@SuppressWarnings("unchecked")
	private DataStore regularizeDataStore(DataStore pds) throws AppException {
		if(pds == null){
			return null;
		}
		DataStore return_ds = new DataStore();
		for(int i = 0; i < pds.rowCount(); i ++) {
			//转出一行值和变量到do里
			DataObject pds_row = pds.get(i);
			// The values are copied into a new row, so the caller's row is left as it is.
			DataObject row_do = new DataObject();
			//遍历do将里面的值全部转换为存储类型
			Iterator<String> iterator = pds_row.keySet().iterator();
			while(iterator.hasNext()) {
				//取出变量名称
				String var_name = iterator.next();
				//取出变量值
				Object var_value = pds_row.get(var_name);
				// Each value is copied first, and the branches below overwrite only the types they
				// convert. Strings, Booleans and Dates stay as they are, so Dates inside rows are
				// not formatted the way they are at the top level.
				row_do.put(var_name, var_value);
				// Numbers are kept as at the top level: BigDecimal and BigInteger as their text.
				if(var_value instanceof java.lang.Number) {
					row_do.put(var_name, var_value instanceof BigDecimal || var_value instanceof BigInteger ? var_value.toString() : var_value);
				} else if(var_value instanceof byte[]){
					row_do.put(var_name,var_value);
				} else if(var_value instanceof java.sql.Blob) {
					Blob value_blob = (Blob) var_value;
					byte[] value_bytes = new byte[4096];
					if(value_blob != null) {
						value_bytes = BlobUtil.getBytes(value_blob);
					}
					row_do.put(var_name, value_bytes);
				} else if(var_value instanceof java.sql.Clob) {
					Clob value_clob = (Clob) var_value;
					String value_str = "";
					if(value_clob != null) {
						try {
							value_str = StringUtil.clob2string(value_clob);
						} catch (AppException e) {
							throw new AppException(e);
						}
					}
					row_do.put(var_name, value_str);				
				} else if(var_value instanceof DataStore) {
					//用递归将内层的ds.do将里面的值全部转换为存储类型
					row_do.put(var_name, regularizeDataStore((DataStore) var_value));
				} else if(var_value instanceof DataObject) {
					//用递归将内层的do内的内容塞为存库类型，并塞回原来的变量位置
					BasicDBObject basic_mongo_obj = convertDataObject2DBObject((DataObject)var_value);
					row_do.put(var_name, basic_mongo_obj);
				} 
			}
			return_ds.addRow(row_do);
		}
		
		return return_ds;
	}
	
	/**
	 * Inverts the conversion for documents read from the collection, and throws AppException on a
	 * null input.
	 */
	private DataObject convertDBObject2DataObject(DBObject mongo_obj) throws AppException {	
        if(mongo_obj == null) {
        	throw new AppException("调用convertDBObject2DataObject将DataObject转化为DBObject时出错：入参[mongo_obj]为空。");
        	
        }
        DataObject return_do = new DataObject();
		Iterator<String> iterator = mongo_obj.keySet().iterator();
		while(iterator.hasNext()) {
			//取出变量名称
			String var_name = iterator.next();
			//取出变量值
			Object var_value = mongo_obj.get(var_name);	
			if(var_value == null) {
				return_do.put(var_name, null);
			} else if(var_value instanceof JSONArray) {
				return_do.put(var_name, DataStoreUtil.parseJSON(var_value.toString()));
			} else if(var_value instanceof java.lang.Double) {
				return_do.put(var_name, ((Double)var_value).doubleValue());
			} else if(var_value instanceof java.util.Date) {
				// A BSON date is turned into text in the pattern yyyy/MM/dd HH:mm:ss; dates
				// written by insertTS are already strings and come back unchanged.
				return_do.put(var_name, DateUtil.FormatDate((Date) var_value, "yyyy/MM/dd HH:mm:ss"));
			}else if(var_value instanceof java.lang.Number) {
				return_do.put(var_name, var_value);
			} else if(var_value instanceof java.lang.Boolean) {
				return_do.put(var_name, var_value);
			} else if(var_value instanceof byte[]){
				return_do.put(var_name,var_value);
			} else if(var_value instanceof BasicDBList) {
				Iterator<Object> list_iterator = ((BasicDBList)var_value).iterator();
				DataStore list_ds = new DataStore();
				while(list_iterator.hasNext()) {
					// Each list element is cast to BasicDBObject, so a list holding plain values
					// such as numbers throws ClassCastException.
					BasicDBObject list_item = (BasicDBObject)list_iterator.next();
					DataObject list_do = convertDBObject2DataObject(list_item);
					list_ds.addRow(list_do);
				}
				return_do.put(var_name, list_ds);
			} else if(var_value instanceof BasicDBObject) {//嵌套的话是用BasicDBList和BasicDBObject
				DataObject basic_obj = convertDBObject2DataObject((BasicDBObject)var_value);
				return_do.put(var_name, basic_obj);			
			} else if(var_value instanceof DataStore){
				return_do.put(var_name, regularizeDataStore((DataStore) var_value));
			} else {
				return_do.put(var_name, var_value.toString());
			}
		}
		return return_do;
	}
}
