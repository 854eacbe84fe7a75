/*
 * Stores ticket-grabbing tasks and their passengers in two SQLite tables and reads them back as
 * TaskObject and PassengerObject values. open() must be called first, because every other method
 * uses the database handle it sets. Writes run in one transaction each: a task row plus its
 * passenger rows are inserted together, and updates replace all passenger rows of a task.
 * Passenger rows are tied to their task by holding the task id in their own "_id" column.
 * checkExpired and setTaskStoped move tasks between status values by reading lists of tasks and
 * writing each one back through updateTask.
 */
package com.tellania.yidaticket.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.utils.DateTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 任务表的操作
 */
public class TaskDao {

	// 任务信息
	public static final String KEY_TASK_ID = "_id";
	public static final String KEY_TASK_FROM_STNAME = "from_stname";
	public static final String KEY_TASK_FROM_STCODE = "from_stcode";
	public static final String KEY_TASK_TO_STNAME = "to_stname";
	public static final String KEY_TASK_TO_STCODE = "to_stcode";
	public static final String KEY_TASK_TRAVEL_DATE = "travel_date";
	public static final String KEY_TASK_TRAVEL_TIME = "travel_time";
	public static final String KEY_TASK_TRIAN_TYPE = "trian_type";
	public static final String KEY_TASK_SEAT_TYPE = "seat_type";
	public static final String KEY_TASK_SALE_TIME = "sale_time";
	public static final String KEY_TASK_TASK_STATUS = "task_status";
	public static final String KEY_TASK_TASK_TYPE = "task_type";

	// 乘客信息
	public static final String KEY_TASK_PASSENGER_ID = "_id";
	public static final String KEY_TASK_PASSENGER_SEAT_TYPE = "seat_type";
	public static final String KEY_TASK_PASSENGER_TICKET_TYPE = "ticket_type";
	public static final String KEY_TASK_PASSENGER_NAME = "passenger_name";
	public static final String KEY_TASK_PASSENGER_ID_TYPE_CODE = "passenger_id_type_code";
	public static final String KEY_TASK_PASSENGER_ID_TYPE_NAME = "passenger_id_type_name";
	public static final String KEY_TASK_PASSENGER_TYPE = "passenger_type";
	public static final String KEY_TASK_PASSENGER_ID_NO = "passenger_id_no";
	public static final String KEY_TASK_PASSENGER_MOBILE_NO = "mobile_no";
	public static final String KEY_TASK_PASSENGER_STATUS = "passenger_status";

	/**
	 * Values stored in the task_type column.
	 */
	public static final int TYPE_TASK_NORMAL = 1; // 任务
	public static final int TYPE_TASK_SPECIAL = 2; // 特快任务

	/**
	 * Values stored in task_status. getAllTask sorts on this column descending, so rows come back
	 * in the order 6, 5, 4, 3, 2, 1, 0.
	 */
	public static final int STATUS_TASK_ORDER_GENERATED = 0; // 已生成订单
	public static final int STATUS_TASK_ORDER_UNTREATED = 1; // 未处理（准备生成订单）
	public static final int STATUS_TASK_EXPIRED = 2; // 任务失效
	public static final int STATUS_TASK_BESPEAK = 3; // 预约状态，等待期（暂未抢票或已取消抢票）
	public static final int STATUS_TASK_STOPPED = 4; // 停用状态（暂未抢票或已取消抢票）
	public static final int STATUS_TASK_RUNNING = 5; // 运行状态（已抢票）
	public static final int STATUS_TASK_DELETED = 6; // 已经被删除

	/**
	 * Kept only so open() can obtain the helper.
	 */
	private Context context;

	// 表名
	public static final String TABLE_TASK = "task";
	public static final String TABLE_TASK_PASSENGER = "task_passenger";

	/**
	 * Null until open() runs, so any query or write before that fails.
	 */
	private SQLiteDatabase db;
	private MySQLiteOpenHelper dbHelper;

	public TaskDao(Context context) {
		this.context = context;
	}

	/**
	 * Reopening is harmless here: it simply fetches the helper from getInstance again and asks it
	 * for a writable database.
	 */
	public void open() throws SQLException {
		dbHelper = MySQLiteOpenHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Does nothing, so the handle from open() stays usable afterwards.
	 */
	public void close() {
	}

	/**
	 * 创建任务，每个乘车人各保存一条记录
	 * @param task 任务
	 * @return 任务id
	 */
	public long createTask(TaskObject task) {
		

		String fromStName = task.getFromStName();
		String fromStCode = task.getFromStCode();
		String toStName = task.getToStName();
		String toStCode = task.getToStCode();
		String travelDate = task.getTravelDate();
		String travelTime = task.getTravelTime();
		String trainType = task.getTrainType();
		String seatType = task.getSeatType();
		String saleTime = task.getSaleTime();
		int taskStatus = task.getTaskStatus();
		int taskType = task.getTaskType();
		List<PassengerObject> listPassenger = task.getListPassenger();

		ContentValues taskValues = createTaskContentValues(fromStName,
				fromStCode, toStName, toStCode, travelDate, travelTime,
				trainType, seatType, saleTime, taskStatus, taskType);
		// -1 is the failure result of SQLiteDatabase.insert, and it is also what callers get back
		// when anything in the transaction fails.
		long taskId = -1;
		try{	
		db.beginTransaction();
			taskId = db.insert(TABLE_TASK, null, taskValues);
			if(taskId  == -1){
				throw new Exception("creat task failed!!");
			}
			// Each passenger insert throws on failure. For example, with two passengers where the
			// second insert returns -1, the catch runs before setTransactionSuccessful, and the
			// task row and the first passenger row are both discarded.
			for(PassengerObject passenger:listPassenger){
				createTaskPassenger(taskId,passenger);
				
			}
			db.setTransactionSuccessful();
		}catch(Exception E){
			E.printStackTrace();
			// The task insert may already have produced a real id before a passenger failed, so it
			// is reset to tell the caller that nothing was kept.
			taskId = -1;
		}finally{
			// Commits only if setTransactionSuccessful was reached; otherwise every insert made
			// since beginTransaction is rolled back.
			db.endTransaction();
		
		}
		
		return taskId ;
	}
	/**
	 * 保存一个乘车人
	 * @param taskId
	 * @param passenger
	 * @return
	 */
	private long  createTaskPassenger(long taskId,PassengerObject passenger) throws Exception{
		
		String seatType = passenger.getSeatType();
		String ticketType = passenger.getTicketType();
		String passengerName = passenger.getPassengerName();
		String passengerIdTypeCode = passenger.getPassengerIdTypeCode();
		String passengerIdTypeName = passenger.getPassengerIdTypeName();
		String passengerType = passenger.getPassengerType();
		String passengerIdNo = passenger.getPassengerIdNo();
		String mobileNo = passenger.getMobileNo();
		int passengerStatus = passenger.getPassengerStatus();
		
		 // The passenger row gets the parent task id so that getTaskPassenger can find it later.
		 ContentValues passengerValue = createPassengerContentValues(taskId,
				 seatType, ticketType, 
				 passengerName  ,passengerIdTypeCode, passengerIdTypeName,
				 passengerType, passengerIdNo  , mobileNo, passengerStatus);		 
		long id = db.insert(TABLE_TASK_PASSENGER, null,passengerValue);
		if(id == -1){
			throw new Exception("create taskpassenger failed");
		}
		return id;
	}
	
	/**
	 * 更新任务
	 * 
	 * @param task
	 * @return
	 */
	public boolean updateTask(TaskObject task) {
		// The id comes from the task object itself, so the task must have been loaded from or
		// created in the table for the update to match a row.
		int taskId = task.getTaskId();
		List<PassengerObject> listPassenger = task.getListPassenger();
		ContentValues taskValues = createTaskContentValues(task.getFromStName(),
				task.getFromStCode(), task.getToStName(), task.getToStCode(), task.getTravelDate(),
				task.getTravelTime(), task.getTrainType(), task.getSeatType(), task.getSaleTime(),
				task.getTaskStatus(), task.getTaskType());
		
		boolean rst = true;
		int rowsAffected = 0;
		try{
			db.beginTransaction();
			// Zero rows affected means no task has this id; that is treated as failure and rolls
			// back the whole update.
			rowsAffected = db.update(TABLE_TASK, taskValues, KEY_TASK_ID
					+ "=" + taskId, null);
			if(rowsAffected == 0){
				throw new Exception("update task failed");
				
			}
		
			// Passengers are replaced rather than merged: all rows for the task are deleted, then
			// the current list is inserted. A task with no passengers before the update deletes 0
			// rows, which still passes the check.
			rowsAffected = deleteTaskPassenger(taskId);
			if(rowsAffected < 0){
				throw new Exception("delete task_passenger failed");
				
			}
			for(PassengerObject passenger:listPassenger){
				createTaskPassenger(taskId,passenger);
				
			}
			rst = true;
			db.setTransactionSuccessful();
			
		}catch(Exception E){
			rst=false;
			E.printStackTrace();
		}finally{
			db.endTransaction();
			
		}
		
		// True only when the task row, the passenger delete and every passenger insert all
		// succeeded and were committed together.
		return rst;
	}

	/**
	 * 删除指定任务
	 * 
	 * @param 任务id
	 * @return boolean
	 */
	public boolean deleteTask(long id) {
		try {
			db.beginTransaction();
			// The id is appended straight into the WHERE clause, and the third argument is null
			// because there are no "?" placeholders.
			boolean result = db.delete(TABLE_TASK, // 表名
					KEY_TASK_ID + "=" + id, // 条件
					null) > 0; // 把条件中占位符？的内容提供给前面的条件

			if (!result) {
				throw new Exception("delete task failed");

			}

			// Runs only after a task row was actually removed. Deleting 0 passenger rows still
			// counts as success.
			int rowsAffect = deleteTaskPassenger(id);
			if (rowsAffect < 0) {
				throw new Exception("delete task_passenger failed");

			}

			db.setTransactionSuccessful();
		} catch (Exception E) {
			// Returning from the catch still runs the finally block. endTransaction then rolls
			// back without setTransactionSuccessful, so a failure leaves both tables unchanged.
			return false;
		} finally {
			db.endTransaction();

		}

		return true;
	}

	/**
	 * 制定列表查询
	 * 
	 * @return 所有任务列表
	 */
	public List<TaskObject> getAllTask() {
		List<TaskObject> listTaskObjects = new ArrayList<TaskObject>();
		// Every task is read along with its passengers, one extra query per task through
		// getTaskPassenger.
		Cursor cursor = db.query(TABLE_TASK, new String[] { KEY_TASK_ID,
				KEY_TASK_FROM_STNAME, KEY_TASK_FROM_STCODE, KEY_TASK_TO_STNAME,
				KEY_TASK_TO_STCODE, KEY_TASK_TRAVEL_DATE, KEY_TASK_TRAVEL_TIME,
				KEY_TASK_TRIAN_TYPE, KEY_TASK_SEAT_TYPE, KEY_TASK_SALE_TIME,
				KEY_TASK_TASK_STATUS, KEY_TASK_TASK_TYPE }, null, null, null,
				null, KEY_TASK_TASK_STATUS+" desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			TaskObject task = new TaskObject();
			task.setTaskId(cursor.getInt(cursor.getColumnIndex(KEY_TASK_ID)));
			task.setFromStName(cursor.getString(cursor.getColumnIndex(KEY_TASK_FROM_STNAME)));
			task.setFromStCode(cursor.getString(cursor.getColumnIndex(KEY_TASK_FROM_STCODE)));
			task.setToStName(cursor.getString(cursor.getColumnIndex(KEY_TASK_TO_STNAME)));
			task.setToStCode(cursor.getString(cursor.getColumnIndex(KEY_TASK_TO_STCODE)));
			task.setTravelDate(cursor.getString(cursor.getColumnIndex(KEY_TASK_TRAVEL_DATE)));
			task.setTravelTime(cursor.getString(cursor.getColumnIndex(KEY_TASK_TRAVEL_TIME)));
			task.setTrainType(cursor.getString(cursor.getColumnIndex(KEY_TASK_TRIAN_TYPE)));
			task.setSeatType(cursor.getString(cursor.getColumnIndex(KEY_TASK_SEAT_TYPE)));
			task.setSaleTime(cursor.getString(cursor.getColumnIndex(KEY_TASK_SALE_TIME)));
			task.setTaskStatus(cursor.getInt(cursor.getColumnIndex(KEY_TASK_TASK_STATUS)));
			task.setTaskType(cursor.getInt(cursor.getColumnIndex(KEY_TASK_TASK_TYPE)));

			// 设置乘客信息
			task.setListPassenger(getTaskPassenger(cursor.getInt(cursor
					.getColumnIndex(KEY_TASK_ID))));

			// Duplicates are judged by TaskObject.equals, so the result depends on how that class
			// defines equality.
			if (!listTaskObjects.contains(task)) {
				listTaskObjects.add(task);
			}
			cursor.moveToNext();
		}

		cursor.close();
		return listTaskObjects;
	}

	/**
	 * 根据id获取详细任务信息
	 * 
	 * @param 任务id
	 * @return 任务详细信息
	 */
	public TaskObject getTaskById(long id) {
		TaskObject task = null;

		// The first argument requests DISTINCT rows. Because the filter is on the task id, at most
		// one row is read.
		Cursor cursor = db.query(true, 
				TABLE_TASK, 
				new String[] { KEY_TASK_ID, KEY_TASK_FROM_STNAME,KEY_TASK_FROM_STCODE,
				KEY_TASK_TO_STNAME,KEY_TASK_TO_STCODE,KEY_TASK_TRAVEL_DATE,
				KEY_TASK_TRAVEL_TIME, KEY_TASK_TRIAN_TYPE,
				KEY_TASK_SEAT_TYPE, KEY_TASK_SALE_TIME,
				KEY_TASK_TASK_STATUS, KEY_TASK_TASK_TYPE },
				KEY_TASK_ID+"="+id,
				null, null, null,
				null, null);
		// When no row matches, the method returns null instead of an empty task, so callers must
		// check for it.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			task = new TaskObject();
			// The id is taken from the argument, narrowed to int, not read from the cursor.
			task.setTaskId((int) id);
			task.setFromStName(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_FROM_STNAME)));
			task.setFromStCode(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_FROM_STCODE)));
			task.setToStName(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_TO_STNAME)));
			task.setToStCode(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_TO_STCODE)));
			task.setTravelDate(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_TRAVEL_DATE)));
			task.setTravelTime(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_TRAVEL_TIME)));
			task.setTrainType(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_TRIAN_TYPE)));
			task.setSeatType(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_SEAT_TYPE)));
			task.setSaleTime(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_SALE_TIME)));
			task.setTaskStatus(cursor.getInt(cursor
					.getColumnIndex(KEY_TASK_TASK_STATUS)));
			task.setTaskType(cursor.getInt(cursor
					.getColumnIndex(KEY_TASK_TASK_TYPE)));
			task.setListPassenger(getTaskPassenger(id));
		}
		cursor.close();
		return task;
	}

	/**
	 * 根据参数 查询缺省条件 按照task_status desc 排序，并根据条件过滤
	 * 
	 * @param 条件
	 * @return 任务列表
	 */
	public List<TaskObject> getTaskByStatus(int status) {
		List<TaskObject> listTaskObjects = new ArrayList<TaskObject>();
		// Only the status filter differs from getAllTask. Sorting by the filtered column itself
		// leaves the order to SQLite.
		Cursor cursor = db.query(TABLE_TASK, new String[] { KEY_TASK_ID,
				KEY_TASK_FROM_STNAME, KEY_TASK_FROM_STCODE, KEY_TASK_TO_STNAME,
				KEY_TASK_TO_STCODE, KEY_TASK_TRAVEL_DATE, KEY_TASK_TRAVEL_TIME,
				KEY_TASK_TRIAN_TYPE, KEY_TASK_SEAT_TYPE, KEY_TASK_SALE_TIME,
				KEY_TASK_TASK_STATUS, KEY_TASK_TASK_TYPE }, KEY_TASK_TASK_STATUS
				+ "=" + status, null, null, null,
				KEY_TASK_TASK_STATUS+" desc");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			TaskObject task = new TaskObject();
			task.setTaskId(cursor.getInt(cursor.getColumnIndex(KEY_TASK_ID)));
			task.setFromStName(cursor.getString(cursor.getColumnIndex(KEY_TASK_FROM_STNAME)));
			task.setFromStCode(cursor.getString(cursor.getColumnIndex(KEY_TASK_FROM_STCODE)));
			task.setToStName(cursor.getString(cursor.getColumnIndex(KEY_TASK_TO_STNAME)));
			task.setToStCode(cursor.getString(cursor.getColumnIndex(KEY_TASK_TO_STCODE)));
			task.setTravelDate(cursor.getString(cursor.getColumnIndex(KEY_TASK_TRAVEL_DATE)));
			task.setTravelTime(cursor.getString(cursor.getColumnIndex(KEY_TASK_TRAVEL_TIME)));
			task.setTrainType(cursor.getString(cursor.getColumnIndex(KEY_TASK_TRIAN_TYPE)));
			task.setSeatType(cursor.getString(cursor.getColumnIndex(KEY_TASK_SEAT_TYPE)));
			task.setSaleTime(cursor.getString(cursor.getColumnIndex(KEY_TASK_SALE_TIME)));
			task.setTaskStatus(cursor.getInt(cursor.getColumnIndex(KEY_TASK_TASK_STATUS)));
			task.setTaskType(cursor.getInt(cursor.getColumnIndex(KEY_TASK_TASK_TYPE)));

			// 设置乘客信息
			task.setListPassenger(getTaskPassenger(cursor.getInt(cursor
					.getColumnIndex(KEY_TASK_ID))));

			if (!listTaskObjects.contains(task)) {
				listTaskObjects.add(task);
			}

			cursor.moveToNext();
		}

		cursor.close();
		return listTaskObjects;
	}
	/**
	 * 根据乘车日期检查任务状态：
	 * 预约任务到了可预订日期后转为停用，
	 * 乘车日期早于今天的停用任务转为失效
	 */
	@SuppressLint("SimpleDateFormat")
	public void checkExpired() {
		// First pass: each task still in the booking-wait status moves to stopped once its travel
		// date is no later than the date DateTimeUtils reports as bookable.
		List<TaskObject> taskObjects = getTaskByStatus(STATUS_TASK_BESPEAK);
		Date today = DateTimeUtils.getCurrentDate();
		// Travel dates must be stored in this pattern. A value in any other form throws
		// ParseException, which is logged, and that task keeps its status.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy年MM月dd日");
		for (TaskObject task : taskObjects) {
			String travelDate = task.getTravelDate();
			Date dtTravelDate = null;
			try {
				// compareTo >= 0 includes the case where the travel date equals the bookable date,
				// so such a task is switched as well.
				dtTravelDate = sdf.parse(travelDate);
				// 乘车日期已在可预订日期内
				if (DateTimeUtils.getInstance().getCanBookDate().compareTo(dtTravelDate) >= 0) {
					task.setTaskStatus(STATUS_TASK_STOPPED);
					updateTask(task);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// The query runs after the first pass, so a waiting task whose date is both bookable and
		// already past is stopped and then expired in the same call.
		List<TaskObject> taskObjectsStoped = getTaskByStatus(STATUS_TASK_STOPPED);
		for(TaskObject task:taskObjectsStoped){
			//小于今天，失效
			String travelDate = task.getTravelDate();
			Date dtTravelDate = null;

				try {
					dtTravelDate = sdf.parse(travelDate);
		
					// Only dates strictly before "today" expire; a task travelling today stays
					// stopped.
					if(dtTravelDate.compareTo(today) < 0){
						task.setTaskStatus(STATUS_TASK_EXPIRED);
						updateTask(task);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				

			
		}

	}
	/**
	 * 将运行中的任务置为停用状态
	 */
	public void setTaskStoped(){
		// Loads every task with its passengers and rewrites only the running ones. Their passenger
		// rows are deleted and reinserted by updateTask, and the result of updateTask is ignored.
		List<TaskObject> taskObjects = getAllTask();
		for (TaskObject task : taskObjects) {
			if (task.getTaskStatus() == STATUS_TASK_RUNNING) {
				task.setTaskStatus(STATUS_TASK_STOPPED);
				updateTask(task);
			}
		}
		
	}

	/**
	 * 获取任务详情-所有乘客
	 * @param taskId
	 * @return
	 */
	private List<PassengerObject> getTaskPassenger(long taskId) {
		List<PassengerObject> listPassenger = new ArrayList<PassengerObject>();

		// Selects on "_id", which holds the task id in this table, so all passengers of the task
		// are returned. A task with none gives an empty list, not null.
		Cursor cursor = db.query(TABLE_TASK_PASSENGER, new String[] {
				KEY_TASK_PASSENGER_ID, KEY_TASK_PASSENGER_NAME,
				KEY_TASK_PASSENGER_ID_TYPE_CODE, KEY_TASK_PASSENGER_ID_TYPE_NAME,
				KEY_TASK_PASSENGER_TYPE, KEY_TASK_PASSENGER_ID_NO,
				KEY_TASK_PASSENGER_SEAT_TYPE, KEY_TASK_PASSENGER_TICKET_TYPE,
				KEY_TASK_PASSENGER_MOBILE_NO, KEY_TASK_PASSENGER_STATUS },

		KEY_TASK_PASSENGER_ID + "=" + taskId, null, null, null, null

				);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PassengerObject passengerObject = new PassengerObject();
			// The value read here is the owning task's id, for the reason given on the "_id"
			// column constant.
			passengerObject.setTaskId(cursor.getInt(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_ID)));
			passengerObject.setPassengerName(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_NAME)));
			passengerObject.setPassengerIdTypeCode(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_ID_TYPE_CODE)));
			passengerObject.setPassengerIdTypeName(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_ID_TYPE_NAME)));
			passengerObject.setPassengerType(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_TYPE)));
			passengerObject.setPassengerIdNo(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_ID_NO)));
			passengerObject.setSeatType(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_SEAT_TYPE)));
			passengerObject.setTicketType(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_TICKET_TYPE)));
			passengerObject.setMobileNo(cursor.getString(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_MOBILE_NO)));
			passengerObject.setPassengerStatus(cursor.getInt(cursor
					.getColumnIndex(KEY_TASK_PASSENGER_STATUS)));

			// 添加到乘车人
			listPassenger.add(passengerObject);

			cursor.moveToNext();
		}

		cursor.close();
		return listPassenger;
	}
	/**删除
	 * 删除taskPassenger 
	 * @param taskId
	 * @return
	 */
	private int deleteTaskPassenger(long taskId) {
		// Returns the number of rows removed. Zero is normal for a task without passengers, and
		// both callers accept it.
		return db.delete(TABLE_TASK_PASSENGER, // 表名
				KEY_TASK_PASSENGER_ID + "=" + taskId, // 条件
				null); // 把条件中占位符？的内容提供给前面的条件
		
	}

	/**
	 * 准备数据
	 * 
	 * @return
	 */
	private ContentValues createTaskContentValues(String fromStName,
			String fromStCode, String toStName, String toStCode,
			String travelDate, String travelTime, String trainType,
			String seatType, String saleTime, int taskStatus, int taskType) {

		// No "_id" is put here, so the insert in createTask lets SQLite assign the id, and
		// updateTask leaves the existing id untouched.
		ContentValues values = new ContentValues();
		values.put(KEY_TASK_FROM_STNAME, fromStName);
		values.put(KEY_TASK_FROM_STCODE, fromStCode);
		values.put(KEY_TASK_TO_STNAME, toStName);
		values.put(KEY_TASK_TO_STCODE, toStCode);
		values.put(KEY_TASK_TRAVEL_DATE, travelDate);
		values.put(KEY_TASK_TRAVEL_TIME, travelTime);
		values.put(KEY_TASK_TRIAN_TYPE, trainType);
		values.put(KEY_TASK_SEAT_TYPE, seatType);
		values.put(KEY_TASK_SALE_TIME, saleTime);
		values.put(KEY_TASK_TASK_STATUS, taskStatus);
		values.put(KEY_TASK_TASK_TYPE, taskType);
		return values;
	}

	private ContentValues createPassengerContentValues(long taskId,
			String seatType, String ticketType, String passengerName,
			String passengerIdTypeCode, String passengerIdTypeName,
			String passengerType, String passengerIdNo, String mobileNo,int passengerStatus) {
		ContentValues values = new ContentValues();

		// Links the passenger row to its task; the passenger's own fields follow.
		values.put(KEY_TASK_PASSENGER_ID, taskId);
		values.put(KEY_TASK_PASSENGER_SEAT_TYPE, seatType);
		values.put(KEY_TASK_PASSENGER_TICKET_TYPE, ticketType);
		values.put(KEY_TASK_PASSENGER_NAME, passengerName);
		values.put(KEY_TASK_PASSENGER_ID_TYPE_CODE, passengerIdTypeCode);
		values.put(KEY_TASK_PASSENGER_ID_TYPE_NAME, passengerIdTypeName);
		values.put(KEY_TASK_PASSENGER_TYPE, passengerType);
		values.put(KEY_TASK_PASSENGER_ID_NO, passengerIdNo);
		values.put(KEY_TASK_PASSENGER_MOBILE_NO, mobileNo);
		values.put(KEY_TASK_PASSENGER_STATUS, passengerStatus);
		return values;
	}

}
