/*
 * Holds one passenger attached to a grab-ticket task as a plain serializable bean. Lists of these
 * can therefore travel between activities as intent extras, as SelectPassengerActivity does with
 * its result list. Each field has its own accessor, and the bean does no validation or conversion.
 * The id type code and passenger type are kept as strings even where the source values are
 * numeric.
 */
package com.tellania.yidaticket.model;

import java.io.Serializable;

/**
 * 任务中的乘车人
 */
public class PassengerObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int taskId;						// 所属任务id
	private String seatType;				// 座位类型
	private String ticketType;				// 票种
	private String passengerName;			// 乘客姓名
	private String passengerIdTypeCode;		// 证件类型代码
	private String passengerIdTypeName;		// 证件类型名称
	private String passengerType;			// 乘客类型
	private String passengerIdNo;			// 证件号码
	private String mobileNo;				// 手机号码
	/**
	 * SelectPassengerActivity sets 1 when the contact's total_times equals the core's unpass
	 * count, and 0 otherwise.
	 */
	private int passengerStatus;			// 核验状态：0已通过，1未通过

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getSeatType() {
		return seatType;
	}

	public void setSeatType(String seatType) {
		this.seatType = seatType;
	}

	public String getTicketType() {
		return ticketType;
	}

	public void setTicketType(String ticketType) {
		this.ticketType = ticketType;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public String getPassengerIdTypeCode() {
		return passengerIdTypeCode;
	}

	public void setPassengerIdTypeCode(String passengerIdTypeCode) {
		this.passengerIdTypeCode = passengerIdTypeCode;
	}

	public String getPassengerIdTypeName() {
		return passengerIdTypeName;
	}

	public void setPassengerIdTypeName(String passengerIdTypeName) {
		this.passengerIdTypeName = passengerIdTypeName;
	}

	public String getPassengerType() {
		return passengerType;
	}

	public void setPassengerType(String passengerType) {
		this.passengerType = passengerType;
	}

	public String getPassengerIdNo() {
		return passengerIdNo;
	}

	public void setPassengerIdNo(String passengerIdNo) {
		this.passengerIdNo = passengerIdNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public int getPassengerStatus() {
		return passengerStatus;
	}

	public void setPassengerStatus(int passengerStatus) {
		this.passengerStatus = passengerStatus;
	}
}
