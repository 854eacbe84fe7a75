/*
 * Backs a list of question-and-answer rows from a list of Helper objects, where each Helper's
 * isShowAnswer flag decides whether its answer block is expanded. getView reuses rows through a
 * ViewHolder kept as the view tag and rebinds text and expand state on every call, so a row only
 * changes when its Helper's flag changes and the list is redrawn.
 */
package com.tellania.yidaticket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.model.Helper;

import java.util.List;

public class HelperAdapter extends BaseAdapter {
	
	/**
	 * Held by reference and read on every call, so it must be non-null, and changes to it appear
	 * after notifyDataSetChanged.
	 */
	private List<Helper> helpList;
	
	private LayoutInflater inflater;
	
	public HelperAdapter(Activity activity,List<Helper> helpList){
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.helpList = helpList;
	}

	@Override
	public int getCount() {
		return helpList.size();
	}

	@Override
	public Object getItem(int position) {
		return helpList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up only when a row is first inflated; reused rows take the cached
		// holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_help_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.rlBtnExpand = mFindViewById(convertView, R.id.rl_btn_expand);
			viewHolder.tvQuestion = mFindViewById(convertView, R.id.tv_question);
			viewHolder.tvAnswer = mFindViewById(convertView, R.id.tv_answer);
			viewHolder.ivArrow = mFindViewById(convertView, R.id.iv_detail_arrow);
			viewHolder.vDivider = mFindViewById(convertView, R.id.vw_divider);
			viewHolder.llExpandContent = mFindViewById(convertView,R.id.ll_expand_content);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Helper help = helpList.get(position);
		
		viewHolder.tvQuestion.setText(help.Question);
		viewHolder.tvAnswer.setText(help.Answer);
		// The content block carries its Helper as a tag, so code holding that view can reach the
		// row's data.
		viewHolder.llExpandContent.setTag(help);
		
		// Both branches set all three views, because a reused row may still show the previous
		// item's expanded or collapsed state.
		if (help.isShowAnswer){
			viewHolder.llExpandContent.setVisibility(View.VISIBLE);
			viewHolder.vDivider.setVisibility(View.VISIBLE);
			viewHolder.ivArrow.setImageResource(R.drawable.ic_arrow_down);
		} else {
			viewHolder.llExpandContent.setVisibility(View.GONE);
			viewHolder.vDivider.setVisibility(View.GONE);
			viewHolder.ivArrow.setImageResource(R.drawable.ic_arrow_right);
		}
		
		return convertView;
	}
	
	/**
	 * Unchecked cast: T is inferred from the assignment target, so a mismatched field type fails
	 * with ClassCastException at the assignment, not here.
	 */
	protected <T extends View> T mFindViewById(View view, int viewId) {
		return (T) view.findViewById(viewId);
    }
	
	final class ViewHolder {
		
		RelativeLayout rlBtnExpand;
		TextView tvQuestion;
		TextView tvAnswer;
		ImageView ivArrow;
		View vDivider;
		LinearLayout llExpandContent;
		
	}

}
