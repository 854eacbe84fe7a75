package com.tellania.yidaticket.core;

/**
 * Callback for execVerifyCode and execVerifyCodeRefresh; imgData holds the code image.
 */
public interface IVerifyCodeResult {
	/**
	 * 该接口用于处理验证码结果
	 * @param success 是否成功
	 * @param imgData 验证码
	 * @param message 错误提示信息
	 *
	 */
	public void handleVerifyCodeResult(boolean success,byte[] imgData,String message);
}
