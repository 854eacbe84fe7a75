// Stand-in for the umeng analytics SDK (com.umeng.analytics): only the member the app calls.
// Events are written to the log instead of being sent to umeng.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event: " + eventId);
	}
}
