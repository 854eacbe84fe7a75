package com.tellania.yidaticket.core;

/**
 * Callback for execTicketOrder; message carries the error text on failure.
 */
public interface ITicketOrderResult {
	/**
	 * 该接口用于处理订票结果
	 * @param success 是否成功
	 * @param message 错误提示信息
	 *
	 */
	public void handleTicketOrderResult(boolean success,String message);
}
