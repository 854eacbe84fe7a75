// Stand-in for the umeng feedback SDK (com.umeng.fb): a reply written by the user.
package com.umeng.fb.model;

public class Reply {

	private String content;

	public Reply(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
