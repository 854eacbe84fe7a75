/*
 * Shows the help questions as a list whose answers open and close on tap. init() pairs the two
 * string arrays by index into Helper items, all closed at first. A tap flips that item's
 * isShowAnswer and redraws the list. The back row and the back key both finish with the same
 * slide-out animation.
 */
package com.tellania.yidaticket.ui;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.HelperAdapter;
import com.tellania.yidaticket.model.Helper;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private LinearLayout llBack;
	private ListView lvHelp;
	
	private List<Helper> helperList = new ArrayList<Helper>();
	private HelperAdapter helperAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.ll_back);
		lvHelp = mFindViewById(R.id.lv_help);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
	}

	@Override
	protected void init() {
		Resources res = this.getResources();
		String [] questions = res.getStringArray(R.array.help_questions);
		String [] answers = res.getStringArray(R.array.help_answers);
		
		// The questions array sets the count, so answers needs at least as many entries, or
		// indexing it throws.
		int length = questions.length;
		for(int index = 0;index < length;index++){
			Helper helper = new Helper();
			helper.Answer = answers[index];
			helper.Question = questions[index];
			helper.isShowAnswer = false;
			helperList.add(helper);
		}
		helperAdapter = new HelperAdapter(this, helperList);
		lvHelp.setAdapter(helperAdapter);
		lvHelp.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the same row twice closes the answer again; notifyDataSetChanged makes the
		// adapter redraw with the new flag.
		Helper helper = helperList.get(position);
		helper.isShowAnswer = !helper.isShowAnswer;
		helperList.set(position, helper);
		helperAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The animation is set here, and the key is still passed to super afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
