/*
 * Holds a train's price for each seat class as a string, plus a description for the "other" class.
 * It is Parcelable so a Ticket can carry it inside its own Parcel: writeToParcel writes twelve
 * strings, and CREATOR reads them back in the same order into a new instance. Every field is
 * private with a plain getter and setter, and none is checked or converted, so any price format
 * the caller stores comes back unchanged.
 */
package com.tellania.yidaticket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 车票价格Model
 *
 */
public class TicketPrice implements Parcelable {

	public String getSwzPrice() {
		return swzPrice;
	}


	public void setSwzPrice(String swzPrice) {
		this.swzPrice = swzPrice;
	}


	public String getTzPrice() {
		return tzPrice;
	}


	public void setTzPrice(String tzPrice) {
		this.tzPrice = tzPrice;
	}


	public String getZyPrice() {
		return zyPrice;
	}


	public void setZyPrice(String zyPrice) {
		this.zyPrice = zyPrice;
	}


	public String getZePrice() {
		return zePrice;
	}


	public void setZePrice(String zePrice) {
		this.zePrice = zePrice;
	}


	public String getGrPrice() {
		return grPrice;
	}


	public void setGrPrice(String grPrice) {
		this.grPrice = grPrice;
	}


	public String getRwPrice() {
		return rwPrice;
	}


	public void setRwPrice(String rwPrice) {
		this.rwPrice = rwPrice;
	}


	public String getYwPrice() {
		return ywPrice;
	}


	public void setYwPrice(String ywPrice) {
		this.ywPrice = ywPrice;
	}


	public String getRzPrice() {
		return rzPrice;
	}


	public void setRzPrice(String rzPrice) {
		this.rzPrice = rzPrice;
	}


	public String getYzPrice() {
		return yzPrice;
	}


	public void setYzPrice(String yzPrice) {
		this.yzPrice = yzPrice;
	}


	public String getWzPrice() {
		return wzPrice;
	}


	public void setWzPrice(String wzPrice) {
		this.wzPrice = wzPrice;
	}


	public String getQtPrice() {
		return qtPrice;
	}


	public void setQtPrice(String qtPrice) {
		this.qtPrice = qtPrice;
	}


	/**
	 * Text for the "other" seat class, paired with qtPrice; unlike the price fields it has no
	 * descriptive comment at its declaration.
	 */
	public String getQtSeatDesc() {
		return qtSeatDesc;
	}


	public void setQtSeatDesc(String qtSeatDesc) {
		this.qtSeatDesc = qtSeatDesc;
	}


	/**
	 * 商务座价格
	 */
	private String swzPrice;

	/**
	 * 特等座价格
	 */
	private String tzPrice;

	/**
	 * 一等座价格
	 */
	private String zyPrice;

	/**
	 * 二等座价格
	 */
	private String zePrice;

	/**
	 * 高级软卧价格
	 */
	private String grPrice;

	/**
	 * 软卧价格
	 */
	private String rwPrice;

	/**
	 * 硬卧价格
	 */
	private String ywPrice;

	/**
	 * 软座价格
	 */
	private String rzPrice;

	/**
	 * 硬座价格
	 */
	private String yzPrice;

	/**
	 * 无座价格
	 */
	private String wzPrice;

	/**
	 * 其它价格
	 */
	private String qtPrice;

	/**
	 * Written last by writeToParcel and read last by createFromParcel; moving it in either list
	 * breaks the pairing.
	 */
	private String qtSeatDesc;

	public TicketPrice(){

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Twelve strings are written in a fixed order that createFromParcel must mirror exactly. The
	 * flag, which Ticket passes as PARCELABLE_WRITE_RETURN_VALUE, is ignored here. Null fields are
	 * written as null and read back as null.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeString(this.swzPrice);   //商务座
		parcel.writeString(this.tzPrice);   //特等座
		parcel.writeString(this.zyPrice);   //一等座
		parcel.writeString(this.zePrice);   //二等座
		parcel.writeString(this.grPrice);   //高级软卧
		parcel.writeString(this.rwPrice);   //软卧
		parcel.writeString(this.ywPrice);   //硬卧
		parcel.writeString(this.rzPrice);   //软座
		parcel.writeString(this.yzPrice);   //硬座
		parcel.writeString(this.wzPrice);   //无座
		parcel.writeString(this.qtPrice);   //其它
		parcel.writeString(this.qtSeatDesc);
	}

	/** 实例化静态内部对象CREATOR实现接口Parcelable.Creator **/
	public static final Parcelable.Creator<TicketPrice> CREATOR
			= new Parcelable.Creator<TicketPrice>() {
		// Starts from the empty constructor, so any field missing from the stream would stay null;
		// the twelve reads match the twelve writes one for one.
		@Override
		public TicketPrice createFromParcel(Parcel parcel) {
			/** 将Parcel对象中的数据读出到TicketPrice */
			TicketPrice price = new TicketPrice();
			price.swzPrice = parcel.readString();
			price.tzPrice = parcel.readString();
			price.zyPrice = parcel.readString();
			price.zePrice = parcel.readString();
			price.grPrice = parcel.readString();
			price.rwPrice = parcel.readString();
			price.ywPrice = parcel.readString();
			price.rzPrice = parcel.readString();
			price.yzPrice = parcel.readString();
			price.wzPrice = parcel.readString();
			price.qtPrice = parcel.readString();
			price.qtSeatDesc = parcel.readString();
			return price;
		}

		// Required by the Parcelable contract; the array slots start out null.
		@Override
		public TicketPrice[] newArray(int size) {
			return new TicketPrice[size];
		}
	};

}
