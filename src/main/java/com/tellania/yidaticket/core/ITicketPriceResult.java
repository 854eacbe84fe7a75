package com.tellania.yidaticket.core;

import android.view.View;

/**
 * Callback for execTicketPrice; message carries the error text on failure.
 */
public interface ITicketPriceResult {
	/**
	 * 该接口用于处理查询票价格结果
	 * @param success 是否成功
	 * @param message 错误提示信息
	 *
	 */
	public void handleTicketPriceResult(boolean success,View view,String message);
}
