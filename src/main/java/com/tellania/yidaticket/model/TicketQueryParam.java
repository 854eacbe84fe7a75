/*
 * Carries the inputs of a ticket search between Android components: the departure and arrival
 * stations, each by display name and by code, and the travel date. writeToParcel writes the five
 * instance strings in a fixed order, and CREATOR reads them back into a new instance in that same
 * order. The static dynamic_js is shared by every instance and is not parcelled.
 */
package com.tellania.yidaticket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 查询车票时的对象
 *
 */
public class TicketQueryParam implements Parcelable{

	public String getFrom_station_name() {
		return from_station_name;
	}

	public void setFrom_station_name(String from_station_name) {
		this.from_station_name = from_station_name;
	}

	public String getFrom_station() {
		return from_station;
	}

	public void setFrom_station(String from_station) {
		this.from_station = from_station;
	}

	public String getTo_station_name() {
		return to_station_name;
	}

	public void setTo_station_name(String to_station_name) {
		this.to_station_name = to_station_name;
	}

	public String getTo_station() {
		return to_station;
	}

	public void setTo_station(String to_station) {
		this.to_station = to_station;
	}

	public String getTrain_date() {
		return train_date;
	}

	public void setTrain_date(String train_date) {
		this.train_date = train_date;
	}

	/**
	 * Static and public, so it is one value for the whole process, unaffected by any instance or
	 * by parcelling.
	 */
	public static String dynamic_js;
	private String from_station_name;  // 出发站中文名
	private String from_station;    // 出发站代号
	private String to_station_name;  // 终点站中文名
	private String to_station;    // 终点站代号
	private String train_date;        // 出发日期

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the order createFromParcel reads. Name and code are kept next to each
	 * other for each station, so each pair stays adjacent if fields are added. The flag is unused.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeString(this.from_station_name);   //出发站中文名
		parcel.writeString(this.from_station);   //出发站代号
		parcel.writeString(this.to_station_name);   //终点站中文名
		parcel.writeString(this.to_station);   //终点站代号
		parcel.writeString(this.train_date);   //出发日期
	}

	/** 实例化静态内部对象CREATOR实现接口Parcelable.Creator **/
	public static final Parcelable.Creator<TicketQueryParam> CREATOR
			= new Parcelable.Creator<TicketQueryParam>() {
		// Relies on the implicit no-argument constructor, then fills the five strings in write
		// order; nulls come back as null.
		@Override
		public TicketQueryParam createFromParcel(Parcel parcel) {
			/** 将Parcel对象中的数据读出到TicketQueryParam */
			TicketQueryParam param = new TicketQueryParam();
			param.from_station_name = parcel.readString();
			param.from_station = parcel.readString();
			param.to_station_name = parcel.readString();
			param.to_station = parcel.readString();
			param.train_date = parcel.readString();
			return param;
		}

		// Required by the Parcelable contract; the array slots start out null.
		@Override
		public TicketQueryParam[] newArray(int size) {
			return new TicketQueryParam[size];
		}
	};

}
