// Stand-in for the umeng feedback SDK (com.umeng.fb): only the members the app calls.
// The conversation is sent to the railway-service stand-in's feedback service.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {

	private Conversation defaultConversation;

	public FeedbackAgent(Context context) {
		defaultConversation = new Conversation();
	}

	public Conversation getDefaultConversation() {
		return defaultConversation;
	}
}
