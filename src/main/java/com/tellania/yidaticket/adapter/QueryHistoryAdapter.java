/*
 * Shows query history as from/to station rows parsed from one '&'-separated string.
 * setQueryHistoryChange swaps in a new string and refreshes the list, and getView parses each
 * entry again whenever it binds it.
 */
package com.tellania.yidaticket.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellania.yidaticket.R;

/**
 * 查询历史记录adapter
 */
public class QueryHistoryAdapter extends BaseAdapter {
	private Context mContext = null;
	
	private LayoutInflater mInflater = null;
	
	/**
	 * The history string is split on '&'. The first element is skipped, so position p reads
	 * mEntries[p + 1].
	 */
	private String[] mEntries;
	
	public QueryHistoryAdapter(Context context, String hisStr) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mEntries = hisStr.split("&");
	}
	
	public void setQueryHistoryChange(String hisStr){
		mEntries = null;
		mEntries = hisStr.split("&");
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Subtracts the skipped first element: "&A,B;" splits into two elements and gives one row,
		// and an empty string splits into one element and gives zero.
		return (mEntries.length-1);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.query_history_item, null, true);
			holder = new ViewHolder();
			holder.tvfrom = (TextView) convertView.findViewById(R.id.tv_from_station);
			holder.tvto = (TextView) convertView.findViewById(R.id.tv_to_station);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String his = mEntries[position+1];
		// Each entry needs a comma; with none, indexOf gives -1 and substring throws. For
		// "X|1,Y|2;" the split is at index 3, from becomes "X|1", and to drops the last character
		// to give "Y|2".
		int index = his.indexOf(",");
		String fromStation = his.substring(0, index);
		String toStation = his.substring(index+1, his.length()-1);
		// The bar is escaped because split takes a regex, and only the text before the first bar
		// is shown.
		String[] from = fromStation.split("\\|");
		String[] to = toStation.split("\\|");
		holder.tvfrom.setText(from[0]);
		holder.tvto.setText(to[0]);
		holder.his = his;
		return convertView;
	}

	public final class ViewHolder {
		public TextView tvfrom;
		public TextView tvto;
		public String his;
	}
}
