// Stand-in for the umeng update SDK (com.umeng.update): the newest version the update service
// reports.
package com.umeng.update;

public class UpdateResponse {
	public int versionCode;
	public String versionName;
	public String notes;
}
