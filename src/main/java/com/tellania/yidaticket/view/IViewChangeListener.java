package com.tellania.yidaticket.view;

/**
 * ScrollLayoutView翻页监听
 */
public interface IViewChangeListener {
	/**
	 * 翻到某页后回调
	 * @param position 当前页
	 */
	public void OnViewChange(int position);
}
