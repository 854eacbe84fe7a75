/*
 * Describes one ticket-grabbing task: the route by station name and code, the travel date and time
 * slot, the train and seat choice, the sale start time, numeric status and type codes, and the
 * passengers under it. It is Serializable with a fixed serialVersionUID, so a whole task,
 * passenger list included, can be passed as a serializable extra. Serializing it also needs any
 * list given to setListPassenger to be serializable. All fields are plain strings or ints with no
 * parsing here, so format rules for dates and times belong to the code that fills them.
 */
package com.tellania.yidaticket.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 抢票任务
 */
public class TaskObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int taskId;				// 任务id
	private String fromStName;		// 出发站名
	private String fromStCode;		// 出发站代码
	private String toStName;		// 到达站名
	private String toStCode;		// 到达站代码
	private String travelDate;		// 乘车日期
	private String travelTime;		// 乘车时段
	private String trainType;		// 车次类型或车次
	private String seatType;		// 座位类型
	private String saleTime;		// 起售时间
	private int taskStatus;			// 任务状态，见TaskDao.STATUS_TASK_*
	private int taskType;			// 任务类型，见TaskDao.TYPE_TASK_*
	/**
	 * Starts as an empty ArrayList, so getListPassenger returns null only after
	 * setListPassenger(null). The getter hands out this same list, so callers that add to it
	 * change the task directly.
	 */
	private List<PassengerObject> listPassenger = new ArrayList<PassengerObject>();	// 乘车人

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getFromStName() {
		return fromStName;
	}

	public void setFromStName(String fromStName) {
		this.fromStName = fromStName;
	}

	public String getFromStCode() {
		return fromStCode;
	}

	public void setFromStCode(String fromStCode) {
		this.fromStCode = fromStCode;
	}

	public String getToStName() {
		return toStName;
	}

	public void setToStName(String toStName) {
		this.toStName = toStName;
	}

	public String getToStCode() {
		return toStCode;
	}

	public void setToStCode(String toStCode) {
		this.toStCode = toStCode;
	}

	public String getTravelDate() {
		return travelDate;
	}

	public void setTravelDate(String travelDate) {
		this.travelDate = travelDate;
	}

	public String getTravelTime() {
		return travelTime;
	}

	public void setTravelTime(String travelTime) {
		this.travelTime = travelTime;
	}

	public String getTrainType() {
		return trainType;
	}

	public void setTrainType(String trainType) {
		this.trainType = trainType;
	}

	public String getSeatType() {
		return seatType;
	}

	public void setSeatType(String seatType) {
		this.seatType = seatType;
	}

	public String getSaleTime() {
		return saleTime;
	}

	public void setSaleTime(String saleTime) {
		this.saleTime = saleTime;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public List<PassengerObject> getListPassenger() {
		return listPassenger;
	}

	public void setListPassenger(List<PassengerObject> listPassenger) {
		this.listPassenger = listPassenger;
	}
}
