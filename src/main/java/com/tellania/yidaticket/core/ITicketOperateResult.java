package com.tellania.yidaticket.core;

import com.tellania.yidaticket.model.Ticket;

/**
 * Callback for execTicketOperate; message carries the error text on failure.
 */
public interface ITicketOperateResult {
	/**
	 * 该接口用于处理继续执行接口结果
	 * @param success 是否成功
	 * @param message 错误提示信息
	 *
	 */
	public void handleTicketOperateResult(boolean success,String message,Ticket ticket);
}
