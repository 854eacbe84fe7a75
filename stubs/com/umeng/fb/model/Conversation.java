// Stand-in for the umeng feedback SDK (com.umeng.fb): only the members the app calls.
// sync() posts the pending user replies to the feedback service of the railway-service stand-in
// (POST {base}/feedback content=..., base from the system property "yida.service.url") on a
// background thread and reports the sent replies and the service's answers on the main thread.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Conversation {

	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	private final List<Reply> pendingReplies = new ArrayList<Reply>();

	public synchronized void addUserReply(String content) {
		pendingReplies.add(new Reply(content));
	}

	public void sync(final SyncListener listener) {
		final List<Reply> toSend;
		synchronized (this) {
			toSend = new ArrayList<Reply>(pendingReplies);
			pendingReplies.clear();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<Reply> sent = new ArrayList<Reply>();
				final List<DevReply> devReplies = new ArrayList<DevReply>();
				for (Reply reply : toSend) {
					try {
						JSONObject answer = post(reply.getContent());
						sent.add(reply);
						String text = answer.optString("reply", "");
						if (text.length() > 0) {
							devReplies.add(new DevReply(text));
						}
					} catch (Exception e) {
						// not sent: kept for the next sync
						synchronized (Conversation.this) {
							pendingReplies.add(reply);
						}
					}
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						listener.onSendUserReply(sent);
						listener.onReceiveDevReply(devReplies);
					}
				});
			}
		}).start();
	}

	private static JSONObject post(String content) throws Exception {
		String base = System.getProperty("yida.service.url", "http://localhost:8812");
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/feedback").openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return new JSONObject(buf.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
