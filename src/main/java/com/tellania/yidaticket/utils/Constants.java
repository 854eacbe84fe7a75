package com.tellania.yidaticket.utils;

/** 
 * 常量
 */
public class Constants {
	/**
	 * 一天时间值,毫秒
	 */
	public static final long MILLIS_ONE_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * 动态下载jar包，更新信息列表url
	 */
	public static final String URL_CHECK_JAR_UPDATE = "http://updates.example/jarlist.txt";
	
	/**
	 * 用于动态实例化的类名
	 */
	public static final String CLASS_TICKETMANAGER = "com.tellania.yidaticket.jar.TicketManager";

}
