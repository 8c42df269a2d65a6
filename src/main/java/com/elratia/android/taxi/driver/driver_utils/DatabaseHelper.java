/*
 * Keeps a driver's local data in one SQLite database with three tables: history_order for orders,
 * local_msg for chat messages, and milestone for distance and position records keyed by order ID.
 * An order row is first written by insert with its base fields, later completed by update with
 * distance, times and fare parts, and read back by query through getOrder. Each order insert or
 * update also schedules an action_order_data_changed broadcast 200 ms later on the shared timer,
 * and cancels any broadcast still pending. Methods that touch the database open their own handle
 * and close it when they finish, so callers hold no open connection between calls.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elratia.android.entity.DistanceInfo;
import com.elratia.android.taxi.driver.im.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * File name of the database, used by the one-argument constructor together with VERSION.
	 */
	public static final String DB_NAME = "databasesdd";
	/**
	 * Raising this runs onUpgrade, which drops history_order, local_msg and milestone, so their
	 * existing rows are not kept.
	 */
	public static final int VERSION = 7;
	/**
	 * Name of the order table; its columns are the COL_ constants, and createTable declares every
	 * one except _id as text.
	 */
	public static final String TBL_NAME = "history_order";

	/**
	 * Autoincrement key that update matches on and getOrder reads back, narrowed to an int.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_TIME = "time";
	public static final String COL_TYPE = "type";
	public static final String COL_ADDR_START = "addr_start";
	public static final String COL_ADDR_END = "addr_end";
	public static final String COL_ADDR_START_LATITUDE = "addr_start_latitude";
	public static final String COL_ADDR_START_LONGITUDE = "addr_start_longitude";
	public static final String COL_ADDR_END_LATITUDE = "addr_end_latitude";
	public static final String COL_ADDR_END_LONGITUDE = "addr_end_longitude";
	public static final String COL_FEE = "fee";
	public static final String COL_STATUS = "status";
	public static final String COL_PHONE_NUM = "phone_num";
	public static final String COL_DRIVER_PHONE_NUM = "driver_phone_num";
	/**
	 * The column query searches by, so a row can only be found later if insert or update stored
	 * this value.
	 */
	public static final String COL_OPERATE_ID = "operate_id";
	public static final String COL_VOICE_URL = "voice_url";
	public static final String COL_DISTANCE = "distance";
	public static final String COL_USETIME = "use_time";
	public static final String COL_TIP = "tip";
	public static final String COL_KM = "km";
	public static final String COL_START_TIME = "start_time";
	public static final String COL_END_TIME = "end_time";
	/**
	 * Used only to send the order-changed broadcast from the timer thread.
	 */
	private Context mContext;
	/**
	 * One Timer thread runs every delayed broadcast for this helper; finalize cancels it.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Shared by insert(Order) and update: it holds the broadcast still waiting to run, so a new
	 * write can cancel it and schedule one in its place.
	 */
	private TimerTask mTimerTask;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

	}

	/**
	 * Passes straight to SQLiteOpenHelper, which runs onCreate or onUpgrade on the first
	 * getWritableDatabase or getReadableDatabase call, not here.
	 */
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.mContext = context;
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * Usual entry point: opens DB_NAME at VERSION with the default cursor factory.
	 */
	public DatabaseHelper(Context context) {
		this(context, DB_NAME, VERSION);
	}
	
	// 历史订单数据表的计费字段
	public static final String COL_DISTANCE_PRICE = "distance_Price";
	public static final String COL_LONG_TIME_PRICE = "long_Time_Price";
	public static final String COL_CHAO_MILEAGE_PRICE = "chao_Mileage_Price";// 超里程费用
	public static final String COL_CHAO_MILEAGE = "chao_Mileage";// 超里程
	public static final String COL_NIGHT_TIME = "night_Time";
	public static final String COL_NIGHT_PRICE = "night_Price";
	public static final String COL_NIGHT_START_DISTANCE = "night_Start_Distance";
	public static final String COL_NIGHT_END_DISTANCE = "night_End_Distance";
	public static final String COL_USE_TIME_HAO_MIAO = "use_time_hao_miao";// 精确到毫秒的时长
	public static final String COL_START_FARE = "start_Fare";

	// 建立历史订单数据库
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database is first created; onUpgrade reuses
		// the same createTable.
		System.out.println("create a database");
		createTable(db);
	}

	// 建表的单独方法
	private void createTable(SQLiteDatabase db) {

		// Because the columns are text, numbers such as fee or status are stored as strings;
		// getOrder reads them back with getInt, getLong and getDouble, which SQLite converts from
		// text, so a fee stored as "12.5" reads as 12.5.
		String sql = "create table " + TBL_NAME + "(";
		sql = sql + COL_ID + " integer primary key autoincrement,";
		sql = sql + COL_TIME + " text,";
		sql = sql + COL_TYPE + " text,";
		sql = sql + COL_DRIVER_PHONE_NUM + " text,";
		sql = sql + COL_ADDR_START + " text,";
		sql = sql + COL_ADDR_END + " text,";
		sql = sql + COL_ADDR_START_LATITUDE + " text,";
		sql = sql + COL_ADDR_START_LONGITUDE + " text,";
		sql = sql + COL_ADDR_END_LATITUDE + " text,";
		sql = sql + COL_ADDR_END_LONGITUDE + " text,";
		sql = sql + COL_FEE + " text,";
		sql = sql + COL_STATUS + " text,";
		sql = sql + COL_PHONE_NUM + " text,";
		sql = sql + COL_VOICE_URL + " text,";
		sql = sql + COL_OPERATE_ID + " text,";
		sql = sql + COL_DISTANCE + " text,";
		sql = sql + COL_TIP + " text,";
		sql = sql + COL_USETIME + " text,";
		sql = sql + COL_KM + " text,";
		sql = sql + COL_START_TIME + " text,";
		sql = sql + COL_END_TIME + " text,";
		// 历史订单数据表的计费字段
		sql = sql + COL_START_FARE + " text,";
		sql = sql + COL_DISTANCE_PRICE + " text,";
		sql = sql + COL_LONG_TIME_PRICE + " text,";
		sql = sql + COL_CHAO_MILEAGE + " text,";// 超里程
		sql = sql + COL_CHAO_MILEAGE_PRICE + " text,";// 超里程费用
		sql = sql + COL_NIGHT_TIME + " text,";
		sql = sql + COL_NIGHT_PRICE + " text,";
		sql = sql + COL_NIGHT_START_DISTANCE + " text,";
		sql = sql + COL_NIGHT_END_DISTANCE + " text,";
		// The last column must have no trailing comma, or the CREATE fails. A new column added
		// here only reaches existing installs after a VERSION bump, since onCreate does not run
		// again.
		sql = sql + COL_USE_TIME_HAO_MIAO + " text";// 精确到毫秒的时长
		sql = sql + ")";

		db.execSQL(sql);

		log("-----创建表：local_msg");
		// Column names come from Constants.TABLE_COL, which insertMsg and queryMsg also use.
		// SQLite does not enforce the char(n) and varchar(140) sizes, so longer values are stored
		// whole.
		db.execSQL("create table local_msg("
				+ Constants.TABLE_COL.ID + " integer PRIMARY KEY autoincrement, "
				+ Constants.TABLE_COL.SOURCE_TYPE + " char(1), "
				+ Constants.TABLE_COL.USER_TYPE + " char(1), "
				+ Constants.TABLE_COL.USER_ID + " char(11),"
				+ Constants.TABLE_COL.MSG_TYPE + " char(1),"
				+ Constants.TABLE_COL.MSG_CONTENT + " varchar(140), "
				+ Constants.TABLE_COL.UNREAD + " char(1), "
				+ Constants.TABLE_COL.TIME + " char(13),"
				+ Constants.TABLE_COL.MY_USER_ID + " integer )");
		
		log("-----创建表：milestone");
		// The declared INTEGER and DOUBLE types give numeric affinity, so the text values that
		// insert(DistanceInfo) binds are stored as numbers when they parse as such; for example
		// "12.5" is stored in distance as the real 12.5.
		db.execSQL("CREATE TABLE IF NOT EXISTS milestone"
				+ "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "distance INTEGER,"
				+ "longitude DOUBLE, "
				+ "latitude DOUBLE,"
				+ "startlongitude DOUBLE,"
				+ "startlatitude DOUBLE,"
				+ "orderStartTime DATETIME,"
				+ "orderEndTime DATETIME,"
				+ "orderID varchar(20)  " + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All three tables are dropped and rebuilt through createTable whatever oldVersion and
		// newVersion are; no column-by-column migration is done.
		db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
		db.execSQL("DROP TABLE IF EXISTS local_msg");
		db.execSQL("drop table milestone");
		createTable(db);
	}

	/**
	 * 插入订单记录到数据库
	 */
	public long insert(Order order) {
		// Writes only the base order fields and the tip. Distance, times and fare columns stay NULL
		// until update. Returns the row id, -1 if SQLite rejects the row, or 0 if an exception is
		// thrown.
		SQLiteDatabase db = null;
		long rowId = 0;
		try {
			log("----->order.driverPhoneNum:" + order.driverPhoneNum);
			ContentValues cv = new ContentValues();
			// Appending "" turns each value into text for the text columns; a field that is a null
			// reference is stored as the string "null".
			cv.put(COL_DRIVER_PHONE_NUM, order.driverPhoneNum + "");
			cv.put(COL_TYPE, order.type + "");
			cv.put(COL_TIME, order.time + "");
			cv.put(COL_ADDR_START, order.addrStart);
			cv.put(COL_ADDR_END, order.addrEnd);
			cv.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			cv.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);
			cv.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			cv.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			cv.put(COL_FEE, order.fee + "");
			cv.put(COL_STATUS, order.status + "");
			cv.put(COL_PHONE_NUM, order.phoneNum);
			cv.put(COL_OPERATE_ID, order.operateId);
			cv.put(COL_VOICE_URL, order.voiceUrl);
			cv.put(COL_TIP, order.tipPrice);

			// The handle is opened only after the values are built, so an exception while reading
			// the order leaves db null and the finally skips closing it.
			db = getWritableDatabase();
			rowId = db.insert(TBL_NAME, null, cv);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Runs on success and on failure alike, even after the catch returns 0. Example: an
			// insert followed 100 ms later by an update cancels the first task, so only one
			// broadcast goes out, about 200 ms after the update.
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					mContext.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			};
			mTimer.schedule(mTimerTask, 200l);
			if (db != null) {
				db.close();
			}
		}
		return rowId;
	}

	/**
	 * Maps the cursor's current row to an Order; the caller must already have moved the cursor
	 * onto a row. getColumnIndexOrThrow throws IllegalArgumentException if any history_order
	 * column is absent, so the cursor needs every column, as the null projection in query gives.
	 */
	public Order getOrder(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
		String driverPhoneNum = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_DRIVER_PHONE_NUM));
		int type = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME));
		String addrStart = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_ADDR_START));
		String addrEnd = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_ADDR_END));
		double addrStartLatitude = cursor.getDouble(cursor
				.getColumnIndexOrThrow(COL_ADDR_START_LATITUDE));
		double addrStartLongitude = cursor.getDouble(cursor
				.getColumnIndexOrThrow(COL_ADDR_START_LONGITUDE));
		double addrEndLatitude = cursor.getDouble(cursor
				.getColumnIndexOrThrow(COL_ADDR_END_LATITUDE));
		double addrEndLongitude = cursor.getDouble(cursor
				.getColumnIndexOrThrow(COL_ADDR_END_LONGITUDE));
		double fee = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_FEE));
		int status = cursor.getInt(cursor.getColumnIndexOrThrow(COL_STATUS));
		String phoneNum = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_PHONE_NUM));
		String voiceUrl = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_VOICE_URL));
		String distance = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_DISTANCE));
		String tip = cursor.getString(cursor.getColumnIndexOrThrow(COL_TIP));
		String useTime = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_USETIME));
		String km = cursor.getString(cursor.getColumnIndexOrThrow(COL_KM));
		String operateId = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_OPERATE_ID));
		String start_time = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_START_TIME));
		String end_time = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_END_TIME));
		
		// 历史订单数据表的计费字段
		String start_fare = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_START_FARE));
		String distance_Price = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_DISTANCE_PRICE));
		String long_Time_Price = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_LONG_TIME_PRICE));
		String chao_Mileage = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_CHAO_MILEAGE));// 超里程
		String chao_Mileage_Price = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_CHAO_MILEAGE_PRICE));// 超里程费用
		String night_Time = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_NIGHT_TIME));
		String night_Price = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_NIGHT_PRICE));
		String night_start_Distance = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_NIGHT_START_DISTANCE));
		String night_end_Distance = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_NIGHT_END_DISTANCE));
		String use_time_miao = cursor.getString(cursor
				.getColumnIndexOrThrow(COL_USE_TIME_HAO_MIAO));
		// The constructor takes the base fields. The fields set after it are the ones insert
		// leaves NULL until update fills them, so they may be null here.
		Order order = new Order((int) id, driverPhoneNum, type, time,
				addrStart, addrEnd, addrStartLatitude, addrStartLongitude,
				addrEndLatitude, addrEndLongitude, fee, status, phoneNum,
				operateId, voiceUrl);

		order.distance = distance;
		log("###tip===" + tip);
		// a row inserted without a tip reads NULL; it is shown as "0".
		if (tip == null) {
			tip = "0";
		}
		log("###2tip===" + tip);
		order.tipPrice = tip;
		order.useTime = useTime;
		order.km = km;
		order.orderStartTime = start_time;
		order.orderEndTime = end_time;

		// 历史订单数据表的计费字段
		order.startFare = start_fare;
		order.distancePrice = distance_Price;
		order.longTimePrice = long_Time_Price;
		order.chaoMileage = chao_Mileage;// 超里程
		order.chaoMileagePrice = chao_Mileage_Price;// 超里程费用
		order.nightTime = night_Time;
		order.nightPrice = night_Price;
		order.nightStartDistance = night_start_Distance;
		order.nightEndDistance = night_end_Distance;
		order.useTimeHaoMiao = use_time_miao;

		log("数据库orderStartTime" + start_time + ";end_time" + end_time);
		return order;
	}

	/**
	 * 按operate_id查找订单
	 */
	public Order query(String _orderId) {
		Order order = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getWritableDatabase();
			// Matches on operate_id, not _id. With no ORDER BY, when several rows share the value
			// only the first one the cursor yields is returned; no match, or an exception, gives
			// null.
			cursor = db.query(TBL_NAME, null, COL_OPERATE_ID + " = ? ",
					new String[] { _orderId }, null, null, null);
			log("数据库orderStartTime" + cursor.toString());
			// On a fresh cursor moveToNext moves to the first row, so at most one row is read.
			if (cursor.moveToNext()) {
				log("数据库orderStartTime" + cursor);
				order = getOrder(cursor);
			}
			if (cursor != null) {
				cursor.close();
				// Setting cursor to null after closing it stops the finally block from closing it
				// again.
				cursor = null;
			}
			if (db != null) {
				db.close();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
				db.close();
			}
		}
		return order;
	}

	/**
	 * 更新数据库的数据
	 *
	 */
	public long update(Order order, int _id) {
		// Overwrites every column of the row whose _id equals _id, including the fields insert
		// left empty. Returns the number of rows changed, or 0 when no row has that _id or an
		// exception is caught; the broadcast is scheduled in every case.
		SQLiteDatabase db = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(COL_DRIVER_PHONE_NUM, order.driverPhoneNum + "");
			cv.put(COL_TYPE, order.type + "");
			cv.put(COL_TIME, order.time + "");
			cv.put(COL_ADDR_START, order.addrStart);
			cv.put(COL_ADDR_END, order.addrEnd);
			cv.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			cv.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);
			cv.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			cv.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			cv.put(COL_FEE, order.fee + "");
			cv.put(COL_STATUS, order.status + "");
			cv.put(COL_PHONE_NUM, order.phoneNum);
			cv.put(COL_OPERATE_ID, order.operateId);
			cv.put(COL_VOICE_URL, order.voiceUrl);
			cv.put(COL_DISTANCE, order.distance);
			cv.put(COL_USETIME, order.useTime);
			cv.put(COL_TIP, order.tipPrice);
			cv.put(COL_KM, order.km);
			cv.put(COL_START_TIME, order.orderStartTime);
			cv.put(COL_END_TIME, order.orderEndTime);
			
			// 计费字段
			cv.put(COL_START_FARE, order.startFare);
			cv.put(COL_DISTANCE_PRICE, order.distancePrice);
			cv.put(COL_LONG_TIME_PRICE, order.longTimePrice);
			cv.put(COL_CHAO_MILEAGE, order.chaoMileage);// 超里程
			cv.put(COL_CHAO_MILEAGE_PRICE, order.chaoMileagePrice);// 超里程费用
			cv.put(COL_NIGHT_TIME, order.nightTime);
			cv.put(COL_NIGHT_PRICE, order.nightPrice);
			cv.put(COL_NIGHT_START_DISTANCE, order.nightStartDistance);
			cv.put(COL_NIGHT_END_DISTANCE, order.nightEndDistance);
			cv.put(COL_USE_TIME_HAO_MIAO, order.useTimeHaoMiao);
			db = getWritableDatabase();
			long rows = db.updateWithOnConflict(TBL_NAME, cv, COL_ID + "=?",
					new String[] { _id + "" },
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					mContext.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			};
			mTimer.schedule(mTimerTask, 200l);
			if (db != null) {
				db.close();
			}
		}
		return 0l;
	}

	private void log(String msg) {
		// Logs at error level under the class's simple name, so these messages still show when
		// lower levels are filtered out.
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * Appends one milestone row and leaves id to AUTOINCREMENT. A null argument does nothing, and
	 * an exception from execSQL reaches the caller.
	 */
	public void insert(DistanceInfo mDistanceInfo) {
		if (mDistanceInfo != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "INSERT INTO milestone(distance,longitude,latitude,startlongitude,startlatitude,orderStartTime,orderEndTime,orderID) VALUES(?,?,?,?,?,?,?,?)";
			log(sql);
			// 值以文本绑定，与原来带引号的字面量一致
			db.execSQL(sql, new Object[] {
					String.valueOf(mDistanceInfo.getDistance()),
					String.valueOf(mDistanceInfo.getLongitude()),
					String.valueOf(mDistanceInfo.getLatitude()),
					String.valueOf(mDistanceInfo.getStartlongitude()),
					String.valueOf(mDistanceInfo.getStartlatitude()),
					String.valueOf(mDistanceInfo.getOrderStartTime()),
					String.valueOf(mDistanceInfo.getOrderEndTime()),
					String.valueOf(mDistanceInfo.getOrderID()) });
			db.close();
		}

	}

	/**
	 * Reads the highest milestone id. The MAX aggregate yields one row even on an empty table, so
	 * moveToFirst succeeds and getInt replaces the -1 start value; on an empty table that row
	 * holds NULL.
	 */
	public int getMaxId() {
		int id = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		// 查询语句
		String sql = "SELECT MAX(id) as id from milestone";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		db.close();
		return id;
	}

	/**
	 * Synchronized, so two calls on this helper cannot interleave their insert and max lookup. The
	 * result is the new row's id only if no other writer inserts into milestone between the two
	 * steps. A null argument inserts nothing and returns the current maximum.
	 */
	public synchronized int insertAndGet(DistanceInfo mDistanceInfo) {
		insert(mDistanceInfo);
		return getMaxId();
	}

	/**
	 * Looks up by orderID, not by the id key. Returns the first matching row, or null when none
	 * matches; distance is read as a float.
	 */
	public DistanceInfo getById(String id) {
		DistanceInfo mDistanceInfo = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// 查询语句
		String sql = "SELECT * from milestone WHERE orderID = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { id });
		if (cursor.moveToFirst()) {
			mDistanceInfo = new DistanceInfo();
			mDistanceInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
			mDistanceInfo.setDistance(cursor.getFloat(cursor
					.getColumnIndex("distance")));
			mDistanceInfo.setLongitude(cursor.getDouble(cursor
					.getColumnIndex("longitude")));
			mDistanceInfo.setLatitude(cursor.getDouble(cursor
					.getColumnIndex("latitude")));
			mDistanceInfo.setStartlongitude(cursor.getDouble(cursor
					.getColumnIndex("startlongitude")));
			mDistanceInfo.setStartlatitude(cursor.getDouble(cursor
					.getColumnIndex("startlatitude")));
			mDistanceInfo.setOrderStartTime(cursor.getString(cursor
					.getColumnIndex("orderStartTime")));
			mDistanceInfo.setOrderEndTime(cursor.getString(cursor
					.getColumnIndex("orderEndTime")));
			mDistanceInfo.setOrderID(cursor.getString(cursor
					.getColumnIndex("orderID")));
		}
		cursor.close();
		db.close();
		return mDistanceInfo;
	}

	public void updateDistance(DistanceInfo mDistanceInfo) {
		if (mDistanceInfo != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Changes only distance, current position and orderEndTime, so the start position and
			// orderStartTime keep their inserted values. Every row with the given orderID is
			// updated, and nothing changes when there is none.
			String sql = "update milestone set distance=?,longitude=?,latitude=?,orderEndTime=?";
			sql += " where orderID = ?";
			log(sql);
			try {
				// Numbers are bound as boxed values here, while insert binds text; the columns'
				// numeric affinity stores both as numbers.
				db.execSQL(sql, new Object[] {
						mDistanceInfo.getDistance(),
						mDistanceInfo.getLongitude(),
						mDistanceInfo.getLatitude(),
						String.valueOf(mDistanceInfo.getOrderEndTime()),
						String.valueOf(mDistanceInfo.getOrderID()) });
			} catch (Exception e) {
				// The error is logged and not rethrown, so execution goes on to close the handle.
				log("更新的异常"+e.toString());
			}
			db.close();
		}
	}

	/**
	 * 保存一条聊天消息到 local_msg，并把新行的id写回 msg.id
	 */
	public void insertMsg(Msg msg) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(Constants.TABLE_COL.SOURCE_TYPE, msg.sourceType);
		cv.put(Constants.TABLE_COL.USER_TYPE, msg.userType);
		cv.put(Constants.TABLE_COL.USER_ID, msg.userId);
		cv.put(Constants.TABLE_COL.MSG_TYPE, msg.msgType);
		cv.put(Constants.TABLE_COL.MSG_CONTENT, msg.msgContent);
		cv.put(Constants.TABLE_COL.UNREAD, msg.unread);
		cv.put(Constants.TABLE_COL.TIME, msg.time);
		cv.put(Constants.TABLE_COL.MY_USER_ID, msg.myUserId);
		// db.insert returns the new rowid, or -1 on failure, and the cast stores it in msg.id.
		msg.id = (int) db.insert("local_msg", null, cv);
		db.close();
	}

	/**
	 * 按时间先后读出该司机的全部聊天消息
	 */
	public List<Msg> queryMsg(int myUserId) {
		List<Msg> list = new ArrayList<Msg>();
		SQLiteDatabase db = getReadableDatabase();
		// Filters by my_user_id and sorts by the autoincrement ID, which follows insertion order.
		// Returns an empty list when the user has no messages.
		Cursor cursor = db.query("local_msg", null, Constants.TABLE_COL.MY_USER_ID + " = ?",
				new String[] { myUserId + "" }, null, null, Constants.TABLE_COL.ID);
		while (cursor.moveToNext()) {
			// The arguments follow the Msg constructor's order, which matches the local_msg
			// columns written by insertMsg.
			Msg msg = new Msg(
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.SOURCE_TYPE)),
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.USER_TYPE)),
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.USER_ID)),
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.MSG_TYPE)),
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.MSG_CONTENT)),
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.UNREAD)),
					cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.TIME)),
					cursor.getInt(cursor.getColumnIndex(Constants.TABLE_COL.MY_USER_ID)));
			msg.id = cursor.getInt(cursor.getColumnIndex(Constants.TABLE_COL.ID));
			list.add(msg);
		}
		cursor.close();
		db.close();
		return list;
	}

}
