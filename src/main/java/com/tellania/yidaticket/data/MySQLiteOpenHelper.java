/*
 * Creates and versions the app's SQLite database, which holds the task, task_passenger,
 * station_in_one and passenger_info tables. One helper is shared through the synchronized
 * getInstance, so every DAO that opens through it works on the same database. When the stored
 * version is lower than DatabaseVersion, onUpgrade drops all four tables and recreates them,
 * discarding every stored task, passenger and station row.
 */
package com.tellania.yidaticket.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DatabaseName = "YiDaTicket.db";
	/**
	 * Raising this number makes onUpgrade run on devices with an older database, which wipes all
	 * tables.
	 */
	private static final int DatabaseVersion = 5;
	private static final String CREATE_TABLE_TASK_SQL = "create table task(_id integer primary key autoincrement," +
			"from_stname text not null, from_stcode text not null,to_stname text not null, to_stcode text not null,travel_date  text not null," +
			"travel_time text not null,trian_type text not null,seat_type text not null,sale_time text,task_status integer not null,task_type integer not null);";
	private static final String CREATE_TABLE_TASK_PASSENGER_SQL = "create table task_passenger(_id integer, seat_type text," +
			"ticket_type text not null,passenger_name text not null,passenger_id_type_code  text not null," +
			"passenger_id_type_name text not null,passenger_type text not null,passenger_id_no text not null,mobile_no text,passenger_status integer not null);";
	/**
	 * StationInfoDao.deleteTable repeats this schema inline, so a change here must be made there
	 * as well.
	 */
	public static final String CREATE_TABLE_STATIONS_IN_ONE_SQL = "create table station_in_one(infos text not null, index_id integer not null);";
	/**
	 * ContactPersonDao.deleteTable repeats this schema inline and ContactPersonDao queries these
	 * column names, so both must follow any change.
	 */
	public static final String CREATE_TABLE_PASSENGER_INFO = "create table passenger_info(_id integer primary key autoincrement,index_id integer not null, code integer, passenger_name text not null, sex_code text," +
	"sex_name text, born_date text,country_code text, passenger_id_type_code integer,passenger_id_type_name text, passenger_id_no text not null," +
	"passenger_type integer, passenger_flag integer,passenger_type_name text, mobile_no text,phone_no text, email text,address text, postalcode text," +
	"first_letter text, recordCount integer,total_times integer);";

	private static MySQLiteOpenHelper mySQLiteOpenHelper;

	private MySQLiteOpenHelper(Context ctx) {
		super(ctx, DatabaseName, null, DatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_TASK_SQL);
		db.execSQL(CREATE_TABLE_TASK_PASSENGER_SQL);
		db.execSQL(CREATE_TABLE_STATIONS_IN_ONE_SQL);
		db.execSQL(CREATE_TABLE_PASSENGER_INFO);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS task");
        db.execSQL("DROP TABLE IF EXISTS task_passenger");
        db.execSQL("DROP TABLE IF EXISTS station_in_one");
        db.execSQL("DROP TABLE IF EXISTS passenger_info");
        onCreate(db);
	}

	/**
	 * The first caller's Context is kept for the life of the process; later calls ignore their
	 * argument and return the same helper.
	 */
	public static synchronized MySQLiteOpenHelper getInstance(Context ctx) {
		if (mySQLiteOpenHelper == null) {
			mySQLiteOpenHelper = new MySQLiteOpenHelper(ctx);
		}
		return mySQLiteOpenHelper;
	}

}
