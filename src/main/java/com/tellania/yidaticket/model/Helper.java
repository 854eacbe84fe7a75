/*
 * Holds one question, its answer, and whether that answer is shown.
 */
package com.tellania.yidaticket.model;

/**
 * 小助手信息
 *
 */
public class Helper {

	public String Question;
	public String Answer;
	public boolean isShowAnswer;

	public Helper(){

	}

}
