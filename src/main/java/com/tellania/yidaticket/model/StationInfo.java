/*
 * Describes one railway station, built either from six separate values or by splitting one
 * pipe-delimited text record whose field order differs from the field declaration order.
 */
package com.tellania.yidaticket.model;

/**
 * 火车站信息
 *
 */
public class StationInfo {

	/**
	 * 车站Id
	 */
	public int id;

	/**
	 * 中文名称
	 */
	public String nmUT8;

	/**
	 * 车站名称代码,大写字母
	 */
	public String capitalCode;

	/**
	 * 车站名称代码
	 */
	public String lowercaseCode1;

	/**
	 * 小写 	分隔符	含有全部字母(跟第二个字段的码一样)
	 */
	public String lowercaseCode2;

	/**
	 * 全拼 	分隔符	中文拼音
	 */
	public String nmPingyin;

	public StationInfo(int id,String nmUT8,String capitalCode,String lowercaseCode1,String lowercaseCode2,String nmPingyin){
		super();
		this.id = id;
		this.nmUT8 = nmUT8;
		this.capitalCode = capitalCode;
		this.lowercaseCode1 = lowercaseCode1;
		this.lowercaseCode2 = lowercaseCode2;
		this.nmPingyin = nmPingyin;
	}

	/**
	 * Splits on a literal "|", escaped because split takes a regex where a bare | would mean
	 * alternation. The record needs at least six parts, with part 5 an integer: "a|b|C|d|e|7"
	 * gives id 7, nmUT8 "b", capitalCode "C", lowercaseCode1 "a", lowercaseCode2 "e", nmPingyin
	 * "d". Fewer parts throw ArrayIndexOutOfBoundsException, and a non-numeric id throws
	 * NumberFormatException.
	 */
	public StationInfo(String text){
		String[] fields = text.split("\\|");
		this.id = Integer.parseInt(fields[5]);
		this.nmUT8 = fields[1];
		this.capitalCode = fields[2];
		this.lowercaseCode1 = fields[0];
		this.lowercaseCode2 = fields[4];
		this.nmPingyin = fields[3];
	}
}
