/*
 * Maps one contact between a database row and a plain object. getContentValues builds a
 * ContentValues keyed by column name, and the Cursor constructor reads the same column names back
 * into the fields. Both sides use the same twenty-one keys, so a field added to one side must be
 * added to the other under an identical name. Strings are never stored as null, so a field that
 * was null when written comes back as "" when read.
 */
package com.tellania.yidaticket.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * 联系人
 *
 */
public class ContactPerson {

	/**
	 * Stored and read under the key "code" like the other int fields; an int field has no null
	 * case and is written as is.
	 */
	public int code;  
	public String passenger_name;  //  乘客姓名
	public String sex_code;  //  乘客性别代码
	public String sex_name;  // 乘客性别名称
	public String born_date;  //  乘客出生日期
	public String country_code;  //  乘客国籍代码
	public int passenger_id_type_code;  // 乘客证件类型代码
	public String passenger_id_type_name;  // 乘客证件类型
	public String passenger_id_no;  // 乘客证件号码
	public int passenger_type;  //  乘客类型代码
	public int passenger_flag;
	public String passenger_type_name;  // 乘客类型名称
	public String mobile_no;  // 手机号码
	public String phone_no;  //  固定电话
	public String email;  // 电子邮箱
	public String address;  // 联系地址
	public String postalcode;  //邮编
	public String first_letter;   //  乘客姓名拼音首字母
	/**
	 * Kept as a column like the rest, so it is written and read with each row rather than computed
	 * from a query.
	 */
	public int recordCount; 	// 记录总数
	public int total_times;  //  被使用次数
	public int index_id;  // 排序号

	/**
	 * Builds one ContentValues entry per field, keyed by the column name the Cursor constructor
	 * expects. For example, a contact with email null and code 3 yields email "" and code 3.
	 */
	public ContentValues getContentValues(){
		ContentValues values = new ContentValues();
		values.put("code", this.code);
		// TextUtils.isEmpty is true for both null and "", so each text column is always given a
		// non-null string.
		values.put("passenger_name",TextUtils.isEmpty(this.passenger_name)?"":this.passenger_name);
		values.put("sex_code",TextUtils.isEmpty(this.sex_code)?"":this.sex_code);
		values.put("sex_name",TextUtils.isEmpty(this.sex_name)?"":this.sex_name);
		values.put("born_date",TextUtils.isEmpty(this.born_date)?"":this.born_date);
		values.put("country_code",TextUtils.isEmpty(this.country_code)?"":this.country_code);
		// Int fields go in unchanged, because a primitive cannot be null and needs no fallback.
		values.put("passenger_id_type_code", this.passenger_id_type_code);
		values.put("passenger_id_type_name",TextUtils.isEmpty(this.passenger_id_type_name)?"":this.passenger_id_type_name);
		values.put("passenger_id_no",TextUtils.isEmpty(this.passenger_id_no)?"":this.passenger_id_no);
		values.put("passenger_type", passenger_type);
		values.put("passenger_flag", passenger_flag);
		values.put("passenger_type_name", TextUtils.isEmpty(this.passenger_type_name)?"":this.passenger_type_name);
		values.put("mobile_no", TextUtils.isEmpty(this.mobile_no)?"":this.mobile_no);
		values.put("phone_no",TextUtils.isEmpty(this.phone_no)?"":this.phone_no);
		values.put("email",TextUtils.isEmpty(this.email)?"":this.email);
		values.put("address",TextUtils.isEmpty(this.address)?"":this.address);
		values.put("postalcode",TextUtils.isEmpty(this.postalcode)?"":this.postalcode);
		values.put("first_letter", TextUtils.isEmpty(this.first_letter)?"":this.first_letter);
		values.put("recordCount",this.recordCount);
		values.put("total_times", this.total_times);
		values.put("index_id", this.index_id);
		return values;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must move it to a valid row
	 * first. Each column is looked up by name, so column order in the query does not matter, but
	 * getColumnIndex returns -1 for a name the query did not select.
	 */
	public ContactPerson(Cursor cursor){
		code = cursor.getInt(cursor.getColumnIndex("code"));
		passenger_name = cursor.getString(cursor.getColumnIndex("passenger_name"));
		sex_code = cursor.getString(cursor.getColumnIndex("sex_code"));
		sex_name = cursor.getString(cursor.getColumnIndex("sex_name"));
		born_date = cursor.getString(cursor.getColumnIndex("born_date"));
		country_code = cursor.getString(cursor.getColumnIndex("country_code"));
		passenger_id_type_code = cursor.getInt(cursor.getColumnIndex("passenger_id_type_code"));
		passenger_id_type_name = cursor.getString(cursor.getColumnIndex("passenger_id_type_name"));
		passenger_id_no = cursor.getString(cursor.getColumnIndex("passenger_id_no"));
		passenger_type = cursor.getInt(cursor.getColumnIndex("passenger_type"));
		passenger_flag = cursor.getInt(cursor.getColumnIndex("passenger_flag"));
		passenger_type_name = cursor.getString(cursor.getColumnIndex("passenger_type_name"));
		mobile_no = cursor.getString(cursor.getColumnIndex("mobile_no"));
		phone_no = cursor.getString(cursor.getColumnIndex("phone_no"));
		email = cursor.getString(cursor.getColumnIndex("email"));
		address = cursor.getString(cursor.getColumnIndex("address"));
		postalcode = cursor.getString(cursor.getColumnIndex("postalcode"));
		first_letter = cursor.getString(cursor.getColumnIndex("first_letter"));
		recordCount = cursor.getInt(cursor.getColumnIndex("recordCount"));
		total_times = cursor.getInt(cursor.getColumnIndex("total_times"));
		index_id = cursor.getInt(cursor.getColumnIndex("index_id"));
	}

	/**
	 * Leaves every String null and every int 0 until the caller sets them; getContentValues then
	 * stores those nulls as "".
	 */
	public ContactPerson(){

	}

}
