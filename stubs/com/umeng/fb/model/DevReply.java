// Stand-in for the umeng feedback SDK (com.umeng.fb): a reply from the developer side (here the
// text the feedback service answers).
package com.umeng.fb.model;

public class DevReply extends Reply {

	public DevReply(String content) {
		super(content);
	}
}
