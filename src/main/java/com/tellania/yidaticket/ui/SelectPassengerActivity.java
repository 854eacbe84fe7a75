/*
 * Lets the user choose passengers for a task from saved contacts. init copies every contact row
 * into a PassengerObject, gives status 1 to those whose total_times equals the core's unpass
 * count, and pre-checks entries whose id number appears in the listPassenger extra. Checked state
 * lives in the adapter's checkedMap keyed by list position, so adapter positions and passengerList
 * indexes must stay aligned. Item clicks toggle a row unless it is disabled or the maximum is
 * reached. The finish button returns the checked passengers in list order as an ArrayList with
 * result code 101.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.PassengerSelectAdapter;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择乘车人：列出已保存的联系人，未通过核验的不可选，最多选择核心规定的人数。
 * "listPassenger" 中的乘车人（按证件号）预先勾选，结果以 KEY_RESULIT_SELECT_PASSENGER 返回。
 */
public class SelectPassengerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final int RESULIT_CODE_SELECT_PASSENGER = 101;
	public static final String KEY_RESULIT_SELECT_PASSENGER = "result_select_passenger";

	private LinearLayout llBack;
	private ListView lvPassenger;
	private Button btnFinish;

	private List<PassengerObject> passengerList = new ArrayList<PassengerObject>();
	private PassengerSelectAdapter adapter;
	private int maxNumber;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_passenger;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.ll_back);
		lvPassenger = mFindViewById(R.id.lvPassenger);
		btnFinish = mFindViewById(R.id.btnFinish);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
		lvPassenger.setOnItemClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		ITicketManager ticketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
		// The maximum and the unpass count come from the core class loaded through MyClassLoader
		// and are read once, when the screen opens.
		maxNumber = ticketManager.getMaxNumberOfPassengerInOneTask();
		int unpassTotalTimes = ticketManager.getUnpassTotalTimes();

		ContactPersonDao dao = new ContactPersonDao(this);
		dao.open();
		Cursor cursor = dao.getAllPassengerInfo();
		while (cursor.moveToNext()) {
			ContactPerson person = new ContactPerson(cursor);
			PassengerObject passenger = new PassengerObject();
			passenger.setPassengerName(person.passenger_name);
			passenger.setPassengerIdTypeCode(String.valueOf(person.passenger_id_type_code));
			passenger.setPassengerIdTypeName(person.passenger_id_type_name);
			passenger.setPassengerIdNo(person.passenger_id_no);
			passenger.setPassengerType(String.valueOf(person.passenger_type));
			// The ticket type is copied from the passenger type, so both fields hold the same
			// value.
			passenger.setTicketType(String.valueOf(person.passenger_type));
			passenger.setMobileNo(person.mobile_no);
			// 1 = 未通过核验
			passenger.setPassengerStatus(person.total_times == unpassTotalTimes ? 1 : 0);
			passengerList.add(passenger);
		}
		cursor.close();
		dao.close();

		adapter = new PassengerSelectAdapter(this, R.layout.item_passenger_select, passengerList);
		// 预先勾选当前的乘车人
		List<PassengerObject> selected = (List<PassengerObject>) getIntent().getSerializableExtra("listPassenger");
		// The extra is absent when the caller has no current passengers, and then nothing is
		// pre-checked.
		if (selected != null) {
			for (PassengerObject s : selected) {
				// Matching is by id number only, and every row with that id is checked.
				// Pre-checking does not look at maxNumber.
				for (int i = 0; i < passengerList.size(); i++) {
					if (TextUtils.equals(s.getPassengerIdNo(), passengerList.get(i).getPassengerIdNo())) {
						adapter.checkedMap.put(i, true);
					}
				}
			}
		}
		lvPassenger.setAdapter(adapter);
	}

	/**
	 * Counts only true entries, because unchecking stores false rather than removing the key.
	 */
	private int getCheckedCount() {
		int count = 0;
		for (Boolean checked : adapter.checkedMap.values()) {
			if (checked) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 未通过核验的乘车人不可选
		if (!adapter.isEnabled(position)) {
			return;
		}
		// A missing key counts as unchecked.
		boolean checked = adapter.checkedMap.containsKey(position) && adapter.checkedMap.get(position);
		// Unchecking is always allowed, but checking is refused once the count reaches maxNumber.
		// For example, with maxNumber 5 and five rows checked, a sixth tap shows the toast and
		// changes nothing.
		if (!checked && getCheckedCount() >= maxNumber) {
			showToast(getString(R.string.cannot_more_than, maxNumber), Toast.LENGTH_SHORT);
			return;
		}
		adapter.checkedMap.put(position, !checked);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btnFinish:
			ArrayList<PassengerObject> result = new ArrayList<PassengerObject>();
			for (int i = 0; i < passengerList.size(); i++) {
				// Walking passengerList by index keeps the result in list order, not in the order
				// the user tapped.
				if (adapter.checkedMap.containsKey(i) && adapter.checkedMap.get(i)) {
					result.add(passengerList.get(i));
				}
			}
			Intent data = new Intent();
			data.putExtra(KEY_RESULIT_SELECT_PASSENGER, result);
			// The ll_back path sets no result, so only this button hands passengers back to the
			// caller.
			setResult(RESULIT_CODE_SELECT_PASSENGER, data);
			finish();
			break;
		default:
			break;
		}
	}
}
