/*
 * Stores station text records in the station_in_one table, one raw entry per row with its position
 * as index_id, and finds them by substring. insertStations parses a string of the form var
 * station_names ='...@entry@entry' and inserts each @-separated entry inside one transaction. open
 * must run before any other method, because it sets db from the shared MySQLiteOpenHelper.
 */
package com.tellania.yidaticket.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class StationInfoDao {
	
	public static final String TABLE_STATION="station_in_one";
	public static final String KEY_STATION_INFOS = "infos";
	public static final String KEY_STATION_INDEX = "index_id";
	
	private SQLiteDatabase db;
	private MySQLiteOpenHelper dbHelper;
	private Context context;

	public StationInfoDao(Context context) {
		this.context = context;
	}

	public void open() throws SQLException {
		dbHelper = MySQLiteOpenHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {

	}

	public long insertStation(String infos, int index) {
		ContentValues values=createStationInfoContentValues(infos, index);
		return db.insert(TABLE_STATION, null, values);
	}
	
	public void insertStations(String stations) {
		if(stations != null && stations.startsWith("var station_names =")) {
			// Keeps the text between the first pair of single quotes and splits it on @. Element
			// 0, the text before the first @, is skipped, so "'@a@b'" stores "a" with index_id 0
			// and "b" with index_id 1.
			String[] array = stations.split("'");
			array = array[1].split("@");
			int length = 0;
			if(array != null){
				length = array.length;
			}
			// The table is wiped only when more than 100 pieces arrive; smaller inputs are
			// appended after the existing rows.
			if(length > 100){
				deleteTable();
			}
			// One transaction commits all the inserts together instead of committing each row on
			// its own.
			db.beginTransaction();
			for (int i = 1; i < length; i++) {
				insertStation(array[i], i - 1);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			array = null;
		}
	}
	
	private ContentValues createStationInfoContentValues(String infos, int index) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATION_INFOS, infos);
		values.put(KEY_STATION_INDEX, index);
		return values;
	}
	
	public void deleteTable() {
		db.execSQL("DROP TABLE IF EXISTS station_in_one");
		db.execSQL("create table station_in_one(infos text not null, index_id integer not null);");
	}
	
	public Cursor getAllStations(String keyWord) {
		// The pattern %|keyWord% matches keyWord only right after a | character, so text at the
		// very start of infos never matches; the caller must close the returned cursor.
		return db.query(TABLE_STATION, new String[] { KEY_STATION_INFOS},KEY_STATION_INFOS+" like?" , 
		new String[]{"%|"+keyWord+"%"}, null, null, null, null);
	}
	
	public int getAllStationsCount() {
		int count = 0;
		Cursor cursor = db.query(TABLE_STATION, new String[] { KEY_STATION_INFOS},null , 
		null, null, null, null, null);
		if(cursor != null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
}
