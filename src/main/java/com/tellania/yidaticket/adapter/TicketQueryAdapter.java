/*
 * Builds the rows of a train-ticket result list: each row shows the train code, travel time,
 * departure and arrival times and stations, plus a summary line and an expandable container. The
 * container holds one child row for each seat class whose count is non-empty. A flag passed to the
 * constructor picks one of two modes. In query mode, processTicketNum builds a summary with the
 * counts coloured and adds order or grab buttons. In appointment mode, processAppointment shows a
 * sale date derived from a millisecond offset and adds appointment buttons. The hosting Activity
 * must implement View.OnClickListener, because the expand area and every seat button are wired to
 * it through a cast and carry their data as view tags.
 */
package com.tellania.yidaticket.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketPrice;
import com.tellania.yidaticket.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 车票查询和预约抢票的适配器
 */
public class TicketQueryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private List<Ticket> mTicketList;// 车票数据集合

	/**
	 * Holds the eleven seat labels, each ending in the colon string. The index order is a contract
	 * with the switch statements in processTicketNum and processAppointment, which map the same
	 * index to a price code and a count getter, so all three must change together.
	 */
	private List<String> mSeatList = new ArrayList<String>();
	
	private Activity mActivity;

	private String mColon;

	/**
	 * Holds the count string that means no tickets are left; processTicketNum compares each seat
	 * count against it to choose between the grab and order branches.
	 */
	private String mNo;

	private String mNoTicket;

	private String mFormatTakeTime;

	private String mFormatTicketNum;

	private String mFormatRemainderDate;

	private boolean mIsAppointment;// 是否是预约

	/**
	 * Holds the offset in milliseconds that processAppointment adds to the normalized current
	 * calendar to get the displayed sale date.
	 */
	private long mMillisRemainder;

	/**
	 * The activity is stored and later cast to View.OnClickListener, so passing one that does not
	 * implement it throws ClassCastException in getView. The list is kept by reference, so callers
	 * that change it must then notify the adapter.
	 */
	public TicketQueryAdapter(Activity activity, List<Ticket> list, boolean isAppointment, long millisRemainder) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTicketList = list;
		mIsAppointment = isAppointment;
		mMillisRemainder = millisRemainder;

		mColon = activity.getString(R.string.colon);
		
		// The order of these additions sets the seat index: swz is 0 and the qt label at the end
		// is 10, which is the "MIN" price code case.
		String seat = activity.getString(R.string.seat_type_swz) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_tz) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_zy) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_ze) + mColon; 
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_gr) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_rw) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_yw) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_rz) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_yz) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_wz) + mColon;
		mSeatList.add(seat);
		
		seat = activity.getString(R.string.seat_type_qt) + mColon;
		mSeatList.add(seat);
		
		mNo = activity.getString(R.string.no);
		mNoTicket = activity.getString(R.string.no_ticket);
		mFormatTakeTime = activity.getString(R.string.format_take_time);
		mFormatTicketNum = activity.getString(R.string.format_ticket_num);
		mFormatRemainderDate = activity.getString(R.string.format_remainder_date);
	}

	@Override
	public int getCount() {
		return mTicketList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTicketList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a ticket when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// Only a freshly inflated row does the view lookups; a recycled row reuses the ViewHolder
		// stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_ticket_query_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.rlBtnExpand = mFindViewById(convertView, R.id.rl_btn_expand);
			viewHolder.tvTrainNumber = mFindViewById(convertView, R.id.tv_train_number);
			viewHolder.tvTakeTime = mFindViewById(convertView, R.id.tv_take_time);
			viewHolder.tvLeaveTime = mFindViewById(convertView, R.id.tv_leave_time);
			viewHolder.tvArriveTime = mFindViewById(convertView, R.id.tv_arrive_time);
			viewHolder.tvLeaveStation = mFindViewById(convertView, R.id.tv_leave_station);
			viewHolder.tvArriveStation = mFindViewById(convertView, R.id.tv_arrive_station);
			viewHolder.tvTrainInfo = mFindViewById(convertView, R.id.tv_train_info);
			viewHolder.ivArrow = mFindViewById(convertView, R.id.iv_detail_arrow);
			// 展開的内容
			viewHolder.llExpandContent = mFindViewById(convertView, R.id.ll_expand_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 移除之前添加的座位视图，避免重复addView
		viewHolder.llExpandContent.removeAllViewsInLayout();

		// 将mActivity注册到OnClickListener
		viewHolder.rlBtnExpand.setOnClickListener((View.OnClickListener) mActivity);

		// The ticket is attached to the container first because both process methods read it back
		// from this tag, not from a parameter.
		Ticket ticket = mTicketList.get(position);
		viewHolder.llExpandContent.setTag(ticket);

		viewHolder.tvTrainNumber.setText(ticket.getTrainCode());
		String takeTime = ticket.getTakeTime();
		// The travel time must contain a colon, as in "05:32", which is passed as "05" and "32"; a
		// value without one makes index 1 throw ArrayIndexOutOfBoundsException.
		viewHolder.tvTakeTime.setText(String.format(mFormatTakeTime, takeTime.split(":")[0], takeTime.split(":")[1]));
		viewHolder.tvLeaveTime.setText(ticket.getStartTime());
		viewHolder.tvArriveTime.setText(ticket.getArriveTime());
		viewHolder.tvLeaveStation.setText(ticket.getFromStationName());
		viewHolder.tvArriveStation.setText(ticket.getToStationName());

		// The expanded state is read from the Ticket rather than the view, so it survives row
		// recycling; the arrow icon follows the same flag.
		if (ticket.isShowSeat()) {
			viewHolder.llExpandContent.setVisibility(View.VISIBLE);
			viewHolder.ivArrow.setImageResource(R.drawable.ic_arrow_down);
		} else {
			viewHolder.llExpandContent.setVisibility(View.GONE);
			viewHolder.ivArrow.setImageResource(R.drawable.ic_arrow_right);
		}

		// Seat child rows are added in both branches; only the summary text differs, plain in
		// appointment mode and styled with spans otherwise.
		if (mIsAppointment) {
			String ticketInfo = processAppointment(viewHolder.llExpandContent);
			viewHolder.tvTrainInfo.setText(ticketInfo);
		} else {
			SpannableStringBuilder spannableStringBuilder = processTicketNum(viewHolder.llExpandContent);
			viewHolder.tvTrainInfo.setText(spannableStringBuilder);
		}

		return convertView;
	}

	/**
	 * 返回有票的列车信息
	 */
	private SpannableStringBuilder processTicketNum(LinearLayout llExpandContent) {
		// mapNumIndex maps the start offset of each number in the summary to its end offset. The
		// starts are unique because the builder only grows, and LinkedHashMap keeps them in append
		// order.
		SpannableStringBuilder ssBuilder = new SpannableStringBuilder("");
		Map<Integer, Integer> mapNumIndex = new LinkedHashMap<Integer, Integer>();
		Ticket ticket = (Ticket) llExpandContent.getTag();

		// Each pass picks the price code and count for one seat index; the switch covers exactly
		// the indices 0 to 10 that mSeatList holds.
		for (int i = 0; i < mSeatList.size(); i++) {
			String ticketPriceCode = "";
			String num = "";
			switch (i) {
			case 0:
				ticketPriceCode = "A9";
				num = ticket.getSwzNum();
				break;

			case 1:
				ticketPriceCode = "P";
				num = ticket.getTzNum();
				break;

			case 2:
				ticketPriceCode = "M";
				num = ticket.getZyNum();
				break;

			case 3:
				ticketPriceCode = "O";
				num = ticket.getZeNum();
				break;

			case 4:
				ticketPriceCode = "A6";
				num = ticket.getGrNum();
				break;

			case 5:
				ticketPriceCode = "A4";
				num = ticket.getRwNum();
				break;

			case 6:
				ticketPriceCode = "A3";
				num = ticket.getYwNum();
				break;

			case 7:
				ticketPriceCode = "A2";
				num = ticket.getRzNum();
				break;

			case 8:
				ticketPriceCode = "A1";
				num = ticket.getYzNum();
				break;

			case 9:
				ticketPriceCode = "WZ";
				num = ticket.getWzNum();
				break;

			case 10:
				ticketPriceCode = "MIN";
				num = ticket.getQtNum();
				break;

			}

			String seatType = mSeatList.get(i);

			// Seats with a null or empty count are skipped completely: they get no child row and
			// no summary entry.
			if (!TextUtils.isEmpty(num)) {
				LinearLayout llTicketSeat = (LinearLayout) mInflater.inflate(R.layout.item_ticket_seat, llExpandContent,
						false);
				TextView tvSeatType = mFindViewById(llTicketSeat, R.id.tv_seat_type);
				TextView tvRemainingTicket = mFindViewById(llTicketSeat, R.id.tv_remaining_ticket);
				TextView tvTicketPrice = mFindViewById(llTicketSeat, R.id.tv_ticket_price);
				Button btnDoTicket = mFindViewById(llTicketSeat, R.id.btn_do_ticket);

				tvTicketPrice.setTag(R.id.tag_price_code, ticketPriceCode);
				btnDoTicket.setOnClickListener((View.OnClickListener) mActivity);

				tvSeatType.setText(seatType);

				// With no tickets left, "0 " is appended. If the builder then has length L, the
				// digit sits at L-2 and the space at L-1, so the span [L-2, L-1) colours only the
				// "0".
				if (TextUtils.equals(mNo, num)) {
					// 无票，这里可以抢票
					ssBuilder.append(seatType).append(String.valueOf(0)).append(" ");
					mapNumIndex.put(ssBuilder.length() - 2, ssBuilder.length() - 1);

					tvRemainingTicket.setText(mNoTicket);

					btnDoTicket.setText(R.string.grab_ticket);
					btnDoTicket.setBackgroundResource(R.drawable.btn_grab_ticket_selector);
				} else {
					// 有票，这里可以订票
					ssBuilder.append(seatType).append(num).append(" ");
					// For a count such as "12" after a four-character label, the builder reads
					// label+"12 " with length 7. The start is 7-(2+1)=4 and the end is 6, which
					// covers exactly "12".
					mapNumIndex.put(ssBuilder.length() - (num.length() + 1), ssBuilder.length() - 1);

					tvRemainingTicket.setText(String.format(mFormatTicketNum, num));

					btnDoTicket.setText(R.string.order);
					btnDoTicket.setBackgroundResource(R.drawable.btn_order_selector);
				}

				// 票的价格
				if (ticket.isHavePrice()) {
					TicketPrice ticketPrice = ticket.getTicketPrice();

					if (TextUtils.equals(ticketPriceCode, "A9")) {
						tvTicketPrice.setText(ticketPrice.getSwzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "P")) {
						tvTicketPrice.setText(ticketPrice.getTzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "M")) {
						tvTicketPrice.setText(ticketPrice.getZyPrice());
					} else if (TextUtils.equals(ticketPriceCode, "O")) {
						tvTicketPrice.setText(ticketPrice.getZePrice());
					} else if (TextUtils.equals(ticketPriceCode, "A6")) {
						tvTicketPrice.setText(ticketPrice.getGrPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A4")) {
						tvTicketPrice.setText(ticketPrice.getRwPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A3")) {
						tvTicketPrice.setText(ticketPrice.getYwPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A2")) {
						tvTicketPrice.setText(ticketPrice.getRzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A1")) {
						tvTicketPrice.setText(ticketPrice.getYzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "WZ")) {
						tvTicketPrice.setText(ticketPrice.getWzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "MIN")) {
						tvTicketPrice.setText(ticketPrice.getQtPrice());
						seatType = ticketPrice.getQtSeatDesc() + mColon;
						tvSeatType.setText(seatType);
					}
				} else {
					// Without price data the price field shows the unknown string, and that text
					// is what gets tagged on the button below.
					tvTicketPrice.setText(R.string.unknown);
				}

				// These tags are set last so that they capture the final label (after any "MIN"
				// override) and the displayed price text for the Activity's click handler.
				btnDoTicket.setTag(R.id.tag_ticket, ticket);
				btnDoTicket.setTag(R.id.tag_seat_type, tvSeatType.getText().toString());
				btnDoTicket.setTag(R.id.tag_seat_price, tvTicketPrice.getText().toString());

				llExpandContent.addView(llTicketSeat);
			}

		}

		// Spans are applied only after every append, when all recorded offsets are final.
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at a span's edges from taking on the
		// colour.
		for (Map.Entry<Integer, Integer> entry : mapNumIndex.entrySet()) {
			ssBuilder.setSpan(
					new ForegroundColorSpan(mActivity.getResources().getColor(R.color.red_button_normal)),
					entry.getKey(), entry.getValue(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return ssBuilder;
	}

	/**
	 * 返回预约信息
	 */
	private String processAppointment(LinearLayout llExpandContent) {
		// This reads the same container tag set in getView, so it must run after that setTag call.
		Ticket ticket = (Ticket) llExpandContent.getTag();
		// The sale date is the current time in the default zone, normalized by
		// Utils.formatCalendar, plus mMillisRemainder. It is the same for every row and does not
		// depend on the ticket.
		Calendar saleCalendar = new GregorianCalendar(TimeZone.getDefault());
		saleCalendar = Utils.formatCalendar(saleCalendar);
		long millisSaleTime = saleCalendar.getTimeInMillis() + mMillisRemainder;
		// 发售时间
		saleCalendar.setTimeInMillis(millisSaleTime);
		// Calendar.MONTH is zero-based, so January (0) is shown as 1.
		int saleMonth = saleCalendar.get(Calendar.MONTH) + 1;
		int saleDay = saleCalendar.get(Calendar.DAY_OF_MONTH);
		// 预约有票的提示
		String strTicketInfo = String.format(mFormatRemainderDate, Utils.formatNumber(saleMonth),
				Utils.formatNumber(saleDay));

		for (int i = 0; i < mSeatList.size(); i++) {
			String ticketPriceCode = "";
			String num = "";
			switch (i) {
			case 0:
				ticketPriceCode = "A9";
				num = ticket.getSwzNum();
				break;

			case 1:
				ticketPriceCode = "P";
				num = ticket.getTzNum();
				break;

			case 2:
				ticketPriceCode = "M";
				num = ticket.getZyNum();
				break;

			case 3:
				ticketPriceCode = "O";
				num = ticket.getZeNum();
				break;

			case 4:
				ticketPriceCode = "A6";
				num = ticket.getGrNum();
				break;

			case 5:
				ticketPriceCode = "A4";
				num = ticket.getRwNum();
				break;

			case 6:
				ticketPriceCode = "A3";
				num = ticket.getYwNum();
				break;

			case 7:
				ticketPriceCode = "A2";
				num = ticket.getRzNum();
				break;

			case 8:
				ticketPriceCode = "A1";
				num = ticket.getYzNum();
				break;

			case 9:
				ticketPriceCode = "WZ";
				num = ticket.getWzNum();
				break;

			case 10:
				ticketPriceCode = "MIN";
				num = ticket.getQtNum();
				break;

			}

			String seatType = mSeatList.get(i);

			// In appointment mode every seat with a non-empty count gets the no-ticket text and an
			// appointment button, whatever its actual count is, and adds nothing to the summary.
			if (!TextUtils.isEmpty(num)) {
				LinearLayout llTicketSeat = (LinearLayout) mInflater.inflate(R.layout.item_ticket_seat, llExpandContent,
						false);
				TextView tvSeatType = mFindViewById(llTicketSeat, R.id.tv_seat_type);
				TextView tvRemainingTicket = mFindViewById(llTicketSeat, R.id.tv_remaining_ticket);
				TextView tvTicketPrice = mFindViewById(llTicketSeat, R.id.tv_ticket_price);
				Button btnDoTicket = mFindViewById(llTicketSeat, R.id.btn_do_ticket);
				
				tvTicketPrice.setTag(R.id.tag_price_code, ticketPriceCode);
				btnDoTicket.setOnClickListener((View.OnClickListener) mActivity);

				tvSeatType.setText(seatType);
				tvRemainingTicket.setText(mNoTicket);

				// 票的价格
				if (ticket.isHavePrice()) {
					TicketPrice ticketPrice = ticket.getTicketPrice();

					if (TextUtils.equals(ticketPriceCode, "A9")) {
						tvTicketPrice.setText(ticketPrice.getSwzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "P")) {
						tvTicketPrice.setText(ticketPrice.getTzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "M")) {
						tvTicketPrice.setText(ticketPrice.getZyPrice());
					} else if (TextUtils.equals(ticketPriceCode, "O")) {
						tvTicketPrice.setText(ticketPrice.getZePrice());
					} else if (TextUtils.equals(ticketPriceCode, "A6")) {
						tvTicketPrice.setText(ticketPrice.getGrPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A4")) {
						tvTicketPrice.setText(ticketPrice.getRwPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A3")) {
						tvTicketPrice.setText(ticketPrice.getYwPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A2")) {
						tvTicketPrice.setText(ticketPrice.getRzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "A1")) {
						tvTicketPrice.setText(ticketPrice.getYzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "WZ")) {
						tvTicketPrice.setText(ticketPrice.getWzPrice());
					} else if (TextUtils.equals(ticketPriceCode, "MIN")) {
						tvTicketPrice.setText(ticketPrice.getQtPrice());
						seatType = ticketPrice.getQtSeatDesc() + mColon;
						tvSeatType.setText(seatType);
					}
				} else {
					tvTicketPrice.setText(R.string.unknown);
				}

				btnDoTicket.setText(R.string.appointment);
				btnDoTicket.setBackgroundResource(R.drawable.btn_grab_ticket_selector);

				btnDoTicket.setTag(R.id.tag_ticket, ticket);
				btnDoTicket.setTag(R.id.tag_seat_type, tvSeatType.getText().toString());
				btnDoTicket.setTag(R.id.tag_seat_price, tvTicketPrice.getText().toString());
				
				llExpandContent.addView(llTicketSeat);
			}
		}

		return strTicketInfo;
	}

	/**
	 * Casts the lookup result to whatever type the caller assigns it to; a wrong target type fails
	 * with ClassCastException at the call site, not here.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T mFindViewById(View view, int viewId) {
		return (T) view.findViewById(viewId);
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById. getView stores one in
	 * each inflated row's tag and reads it back on reuse.
	 */
	final class ViewHolder {
		RelativeLayout rlBtnExpand;
		TextView tvTrainNumber;
		TextView tvTakeTime;
		TextView tvLeaveTime;
		TextView tvArriveTime;
		TextView tvLeaveStation;
		TextView tvArriveStation;
		TextView tvTrainInfo;
		ImageView ivArrow;
		LinearLayout llExpandContent;
	}
}
