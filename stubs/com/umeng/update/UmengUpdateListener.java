// Stand-in for the umeng update SDK (com.umeng.update): the callback of UmengUpdateAgent.update.
package com.umeng.update;

public interface UmengUpdateListener {
	/**
	 * @param updateStatus 0 a newer version exists (updateInfo filled), 1 up to date, 3 no answer
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
