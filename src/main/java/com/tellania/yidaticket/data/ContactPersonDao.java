/*
 * Reads and writes the passenger_info SQLite table, turning rows into ContactPerson through its
 * Cursor constructor and turning objects back into rows through getContentValues. open must run
 * before any other method, because it fetches the shared helper and writable database into db;
 * close does nothing, so the database stays open. Rows are addressed by index_id, and
 * getAccountInfo reads index_id 0. The ticket manager is used only to filter on total_times when
 * deciding which passengers count as passed.
 */
package com.tellania.yidaticket.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

public class ContactPersonDao{
	public static final String TABLE_PASSENGER_INFO="passenger_info";
	
	private SQLiteDatabase db;
	private MySQLiteOpenHelper dbHelper;
	private Context context;

    /**
     * Loaded by name in the constructor; getPassedPassengerInfo uses it to get the total_times
     * value it excludes.
     */
    private ITicketManager mTicketManager;
	public ContactPersonDao(Context context) {
		this.context = context;
        mTicketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
	}

	public void open() throws SQLException {
		dbHelper = MySQLiteOpenHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}
	public void close() {
	}
	/**
	 * 往数据库的passenger_info表添加联系人信息
	 * @param infos 联系人信息
	 * @return 新插入行的id
	 */
	public long insertPassengerInfo(ContactPerson infos) {
		// Returns the new row id, or -1 if SQLite rejects the row, for example when passenger_name
		// or passenger_id_no is null under the table's not null constraints.
		return db.insert(TABLE_PASSENGER_INFO, null, infos.getContentValues());
	}
	public ContactPerson getAccountInfo() {

		ContactPerson contactPerson = null;
		Cursor cursor = db.query(TABLE_PASSENGER_INFO, new String[] { "_id","code",
				"passenger_name","sex_code","sex_name","born_date","country_code","passenger_id_type_code",
				"passenger_id_type_name","passenger_id_no","passenger_type","passenger_flag","passenger_type_name",
				"mobile_no","phone_no","email","address","postalcode","first_letter","recordCount","total_times","index_id"}, "index_id=0", null,
				null, null, null);
		// An empty result leaves contactPerson null, so callers must check for null; when several
		// rows share index_id 0, only the first is read.
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			contactPerson = new ContactPerson(cursor);
			cursor.close();
		}
		return contactPerson;
	}
	
	/**
	 * The integer is concatenated into the where clause, so index 3 queries index_id=3, and only
	 * the first matching row is returned.
	 */
	public ContactPerson getPassengerByIndexId(int index) {

		ContactPerson contactPerson = null;
		Cursor cursor = db.query(TABLE_PASSENGER_INFO, new String[] { "_id","code",
				"passenger_name","sex_code","sex_name","born_date","country_code","passenger_id_type_code",
				"passenger_id_type_name","passenger_id_no","passenger_type","passenger_flag","passenger_type_name",
				"mobile_no","phone_no","email","address","postalcode","first_letter","recordCount","total_times","index_id"}, "index_id="+index, null,
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			contactPerson = new ContactPerson(cursor);
			cursor.close();
		}
		return contactPerson;
	}
	
	public int getPassengerCount() {
		// A null cursor leaves the count at 1 rather than 0; otherwise the real row count,
		// possibly 0, replaces it.
		int count = 1;
		Cursor cursor = getAllPassengerInfo();
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * The caller owns the returned cursor and must close it; getPassengerCount does this after
	 * counting.
	 */
	public Cursor getAllPassengerInfo(){
		Cursor cursor = db.query(TABLE_PASSENGER_INFO, new String[] { "_id","code",
				"passenger_name","sex_code","sex_name","born_date","country_code","passenger_id_type_code",
				"passenger_id_type_name","passenger_id_no","passenger_type","passenger_flag","passenger_type_name",
				"mobile_no","phone_no","email","address","postalcode","first_letter","recordCount","total_times","index_id"}, null, null,
				null, null, null);
		return cursor;
	}
	
	public Cursor getPassedPassengerInfo(){
		Cursor cursor = db.query(TABLE_PASSENGER_INFO, new String[] { "_id","code",
				"passenger_name","sex_code","sex_name","born_date","country_code","passenger_id_type_code",
				"passenger_id_type_name","passenger_id_no","passenger_type","passenger_flag","passenger_type_name",
				"mobile_no","phone_no","email","address","postalcode","first_letter","recordCount","total_times","index_id"}, 
				"total_times<>"+mTicketManager.getUnpassTotalTimes(), null,
				null, null, null);
		return cursor;
	}
	
	/**
	 * Unlike getPassengerCount, this counts only rows that pass the total_times filter.
	 */
	public boolean hasPassenger() {
		boolean rst = false;
		Cursor cursor = getPassedPassengerInfo();
		if (cursor.getCount() > 0) {
			rst = true;
		}
		cursor.close();
		return rst;
	}
	
	public void deleteTable() {
		// SQLite table names are case-insensitive, so passenger_Info names the same table. The
		// create statement repeats MySQLiteOpenHelper.CREATE_TABLE_PASSENGER_INFO, so the two must
		// be changed together; all rows are lost.
		db.execSQL("DROP TABLE IF EXISTS passenger_Info");
		db.execSQL("create table passenger_info(_id integer primary key autoincrement,index_id integer not null, code integer, passenger_name text not null, sex_code text," +
				"sex_name text, born_date text,country_code text, passenger_id_type_code integer,passenger_id_type_name text, passenger_id_no text not null," +
				"passenger_type integer, passenger_flag integer,passenger_type_name text, mobile_no text,phone_no text, email text,address text, postalcode text," +
				"first_letter text, recordCount integer,total_times integer);");
		
	}
	
	public int updateContactPerson(ContactPerson passenger) {
		ContentValues args = passenger.getContentValues();
		// Matches on index_id, not _id, and returns the number of rows changed; 0 means no row has
		// that index_id.
		return db.update(TABLE_PASSENGER_INFO, args, "index_id="+passenger.index_id, null);
	}
}
