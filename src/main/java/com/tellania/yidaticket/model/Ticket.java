/*
 * Holds one train's query result: route, times and a remaining count for each seat class, all as
 * strings, plus an optional TicketPrice. Being Parcelable, a Ticket can be passed between Android
 * components: writeToParcel writes nineteen strings and then the price, and CREATOR reads them
 * back in the same order. Only those twenty values travel. canWebBuy, isShowSeat and isHavePrice
 * are not written, so a copy rebuilt from a Parcel has them null, false and false.
 */
package com.tellania.yidaticket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 车票信息Model
 *
 */
public class Ticket implements Parcelable {

	/**
	 * This flag and isHavePrice exist only on the instance they were set on; they are not written
	 * to the Parcel.
	 */
	public boolean isShowSeat(){
		return isShowSeat;
	}

	public void setShowSeat(boolean isShow){
		this.isShowSeat = isShow;
	}

	public boolean isHavePrice(){
		return isHavePrice;
	}

	public void setHavePrice(boolean isHavePrice){
		this.isHavePrice = isHavePrice;
	}

	public String getTrainCode() {
		return trainCode;
	}


	public void setTrainCode(String trainCode) {
		this.trainCode = trainCode;
	}


	public String getTrainDate() {
		return trainDate;
	}


	public void setTrainDate(String trainDate) {
		this.trainDate = trainDate;
	}


	public String getFromStationName() {
		return fromStationName;
	}


	public void setFromStationName(String fromStationName) {
		this.fromStationName = fromStationName;
	}


	public String getToStationName() {
		return toStationName;
	}


	public void setToStationName(String toStationName) {
		this.toStationName = toStationName;
	}


	public String getStartTime() {
		return startTime;
	}


	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}


	public String getArriveTime() {
		return arriveTime;
	}


	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}


	public String getTakeTime() {
		return takeTime;
	}


	public void setTakeTime(String takeTime) {
		this.takeTime = takeTime;
	}


	public String getSaleTime() {
		return saleTime;
	}


	public void setSaleTime(String saleTime) {
		this.saleTime = saleTime;
	}


	/**
	 * Kept as a string rather than a boolean. It is not part of the parcelled data, so it is lost
	 * when a Ticket crosses components.
	 */
	public String getCanWebBuy() {
		return canWebBuy;
	}


	public void setCanWebBuy(String canWebBuy) {
		this.canWebBuy = canWebBuy;
	}


	public String getSwzNum() {
		return swzNum;
	}


	public void setSwzNum(String swzNum) {
		this.swzNum = swzNum;
	}


	public String getTzNum() {
		return tzNum;
	}


	public void setTzNum(String tzNum) {
		this.tzNum = tzNum;
	}


	public String getZyNum() {
		return zyNum;
	}


	public void setZyNum(String zyNum) {
		this.zyNum = zyNum;
	}


	public String getZeNum() {
		return zeNum;
	}


	public void setZeNum(String zeNum) {
		this.zeNum = zeNum;
	}


	public String getGrNum() {
		return grNum;
	}


	public void setGrNum(String grNum) {
		this.grNum = grNum;
	}


	public String getRwNum() {
		return rwNum;
	}


	public void setRwNum(String rwNum) {
		this.rwNum = rwNum;
	}


	public String getYwNum() {
		return ywNum;
	}


	public void setYwNum(String ywNum) {
		this.ywNum = ywNum;
	}


	public String getRzNum() {
		return rzNum;
	}


	public void setRzNum(String rzNum) {
		this.rzNum = rzNum;
	}


	public String getYzNum() {
		return yzNum;
	}


	public void setYzNum(String yzNum) {
		this.yzNum = yzNum;
	}


	public String getWzNum() {
		return wzNum;
	}


	public void setWzNum(String wzNum) {
		this.wzNum = wzNum;
	}


	public String getQtNum() {
		return qtNum;
	}


	public void setQtNum(String qtNum) {
		this.qtNum = qtNum;
	}


	/**
	 * 车次
	 */
	private String trainCode;

	/**
	 * 乘车日期
	 */
	private String trainDate;

	/**
	 * 起始站
	 */
	private String fromStationName;

	/**
	 * 终点站
	 */
	private String toStationName;

	/**
	 * 开车时间
	 */
	private String startTime;

	/**
	 * 到达时间
	 */
	private String arriveTime;

	/**
	 * 耗时
	 */
	private String takeTime;

	/**
	 * 起售时间
	 */
	private String saleTime;

	/**
	 * 能否网上购买
	 */
	private String canWebBuy;

	/**
	 * 商务座数量
	 */
	private String swzNum;

	/**
	 * 特等座数量
	 */
	private String tzNum;

	/**
	 * 一等座数量
	 */
	private String zyNum;

	/**
	 * 二等座数量
	 */
	private String zeNum;

	/**
	 * 高级软卧数量
	 */
	private String grNum;

	/**
	 * 软卧数量
	 */
	private String rwNum;

	/**
	 * 硬卧数量
	 */
	private String ywNum;

	/**
	 * 软座数量
	 */
	private String rzNum;

	/**
	 * 硬座数量
	 */
	private String yzNum;

	/**
	 * 无座数量
	 */
	private String wzNum;

	/**
	 * 其它数量
	 */
	private String qtNum;

	/**
	 * 票价
	 */
	private TicketPrice ticketPrice;

	/**
	 * Default to false both on a new Ticket and on one rebuilt by CREATOR, since neither flag is
	 * parcelled.
	 */
	private boolean isShowSeat;
	private boolean isHavePrice;

	public Ticket(){

	}

	/**
	 * Returns 0 because the parcelled data holds only strings and a nested Parcelable, with no
	 * file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is the read order in createFromParcel; Parcel values carry no names, so
	 * inserting, removing or swapping a line here without the same change there shifts every later
	 * field into the wrong member. The flag argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(this.trainCode);   //车次
		dest.writeString(this.trainDate);   //乘车日期
		dest.writeString(this.fromStationName);   //起始站
		dest.writeString(this.toStationName);   //终点站
		dest.writeString(this.startTime);   //开车时间
		dest.writeString(this.arriveTime);   //到达时间
		dest.writeString(this.takeTime);   //耗时
		dest.writeString(this.saleTime);   //起售时间
		dest.writeString(this.swzNum);   //商务座数量
		dest.writeString(this.tzNum);   //特等座数量
		dest.writeString(this.zyNum);   //一等座数量
		dest.writeString(this.zeNum);   //二等座数量
		dest.writeString(this.grNum);   //高级软卧数量
		dest.writeString(this.rwNum);   //软卧数量
		dest.writeString(this.ywNum);   //硬卧数量
		dest.writeString(this.rzNum);   //软座数量
		dest.writeString(this.yzNum);   //硬座数量
		dest.writeString(this.wzNum);   //无座数量
		dest.writeString(this.qtNum);   //其它数量
		// writeParcelable records the class name before the contents, so the reader can find
		// TicketPrice.CREATOR; a null ticketPrice is written as null and read back as null.
		dest.writeParcelable(this.ticketPrice, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);      // 车票价格
	}

	/** 实例化静态内部对象CREATOR实现接口Parcelable.Creator **/
	public static final Parcelable.Creator<Ticket> CREATOR
			= new Parcelable.Creator<Ticket>() {
		// Reads the nineteen strings in the exact order writeToParcel wrote them; a null string
		// written there is read back as null.
		@Override
		public Ticket createFromParcel(Parcel parcel) {
			/** 将Parcel对象中的数据读出到Ticket */
			Ticket ticket = new Ticket();
			ticket.trainCode = parcel.readString();
			ticket.trainDate = parcel.readString();
			ticket.fromStationName = parcel.readString();
			ticket.toStationName = parcel.readString();
			ticket.startTime = parcel.readString();
			ticket.arriveTime = parcel.readString();
			ticket.takeTime = parcel.readString();
			ticket.saleTime = parcel.readString();
			ticket.swzNum = parcel.readString();
			ticket.tzNum = parcel.readString();
			ticket.zyNum = parcel.readString();
			ticket.zeNum = parcel.readString();
			ticket.grNum = parcel.readString();
			ticket.rwNum = parcel.readString();
			ticket.ywNum = parcel.readString();
			ticket.rzNum = parcel.readString();
			ticket.yzNum = parcel.readString();
			ticket.wzNum = parcel.readString();
			ticket.qtNum = parcel.readString();
			// The TicketPrice class loader lets readParcelable resolve the class name that
			// writeParcelable stored, which the framework's default loader may not find.
			ticket.ticketPrice = parcel.readParcelable(TicketPrice.class.getClassLoader());
			return ticket;
		}

		// Required by the Parcelable contract; the array slots start out null.
		@Override
		public Ticket[] newArray(int size) {
			return new Ticket[size];
		}
	};

	/**
	 * May return null when no price was set, including after a round trip through a Parcel.
	 */
	public TicketPrice getTicketPrice() {
		return ticketPrice;
	}


	public void setTicketPrice(TicketPrice ticketPrice) {
		this.ticketPrice = ticketPrice;
	}

}
