package com.tellania.yidaticket.core;

import com.tellania.yidaticket.model.Ticket;

import java.util.List;

/**
 * Callback for execTicketQuery; displayedTickets holds the tickets to show.
 */
public interface ITicketQueryResult {
	/**
	 * 该接口用于处理查询车票结果
	 * @param success 是否成功
	 * @param displayedTickets 车票列表
	 * @param message 错误提示信息
	 *
	 */
	public void handleTicketQueryResult(boolean success,
			List<Ticket> displayedTickets,String message);
}
