/*
 * Lets the user send feedback text through the default conversation of the Umeng feedback agent,
 * or open a QQ group. init reads the edit box that findView looks up, so findView must run first.
 * Sending needs at least five characters after trimming. The text is added as a user reply and
 * synced, and the screen closes without waiting for the sync result. The QQ button builds a URI
 * with a group key and shows a toast when no app can open it.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout llBack;
	private Button bnSend, bnAddQQ;
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	private String content;
	private static final int MIN_NUM_OF_REPLY_CHARACTERS = 5;
	
	private EditText userReplyContentEdit;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.ll_back);
		bnSend = mFindViewById(R.id.send);
		bnAddQQ = mFindViewById(R.id.addqq);
		userReplyContentEdit = mFindViewById(R.id.umeng_fb_reply_content);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
		bnSend.setOnClickListener(this);
		bnAddQQ.setOnClickListener(this);
	}

	@Override
	protected void init() {
		agent = new FeedbackAgent(this);
        defaultConversation = agent.getDefaultConversation();
        userReplyContentEdit.requestFocus();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.send:
			content = userReplyContentEdit.getEditableText().toString().trim();
			// The text is already trimmed, so this counts the characters left: "  hi  " gives 2
			// and is rejected, while any five characters pass.
			if (TextUtils.getTrimmedLength(content) < MIN_NUM_OF_REPLY_CHARACTERS) {
                Toast.makeText(FeedbackActivity.this, "请输入5个字以上的意见！", Toast.LENGTH_LONG).show();
                return;
            }
			defaultConversation.addUserReply(content);
			// The sync runs with callbacks that do nothing, so the success toast and finish do not
			// depend on its outcome.
			sync();
			Toast.makeText(FeedbackActivity.this, "发送成功！", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.addqq:
			// The boolean result is unused here; on failure joinQQGroup shows its own toast.
			joinQQGroup("YOUR_QQ_GROUP_KEY");
			break;
		default:
			break;
		}
	}

	void sync() {
        Conversation.SyncListener listener = new Conversation.SyncListener() {

            @Override
            public void onSendUserReply(List<Reply> replyList) {
            }

            @Override
            public void onReceiveDevReply(List<DevReply> replyList) {
            }
        };
        defaultConversation.sync(listener);
    }
	
	public boolean joinQQGroup(String key) {
		Intent intent = new Intent();
		// The key is added to an already encoded query without further encoding, so it must
		// contain only URL-safe characters.
		intent.setData(Uri
				.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
						+ key));
		// startActivity throws ActivityNotFoundException when no installed app handles this
		// scheme, and the catch turns that into false.
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			// 未安装手Q或安装的版本不支持
			Toast.makeText(FeedbackActivity.this, "未安装手Q或安装的版本不支持！", Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
}
