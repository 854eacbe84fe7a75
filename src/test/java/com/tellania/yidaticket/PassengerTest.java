/*
 * Robolectric tests of the passenger screens. They cover the account's passenger list and its
 * edit/add form, the passenger picker used by the ticket-grabbing task settings, and the check
 * that a stored passenger must be verified before the picker opens. Each step builds the next
 * activity from the Intent the previous screen launched; start checks the target class first.
 * Results are handed back by hand with receiveResult, and list contents are read through rows,
 * which flattens an adapter into one string per assertion. waitFor, from AppTestCase, is used
 * wherever the app answers asynchronously.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.ui.GrabTicketSettingActivity;
import com.tellania.yidaticket.ui.LoginActivity;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.ui.MyPassengerActivity;
import com.tellania.yidaticket.ui.PassengerEditActivity;
import com.tellania.yidaticket.ui.SelectPassengerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PassengerTest extends AppTestCase {

	/** Job 10: Mine -> my passengers: list, verified locked, edit, add, refusals, refresh. */
	@Test
	public void myPassengers() throws Exception {
		login("test", "test123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Navigate", 2)).setup().get();
		main.findViewById(R.id.rl_passenger).performClick();
		MyPassengerActivity mine = start(MyPassengerActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) mine.findViewById(R.id.lv_add_passenger);
		// Rows in the order the list adapter gives them; the third passenger is the only
		// unverified one ("未通过").
		assertEquals("张三 已通过;王芳 已通过;赵强 未通过;", rows(list, R.id.tv_name, R.id.tv_status));

		// Row 1 is a verified passenger, so the edit form must lock its name and ID number fields
		// against input.
		PassengerEditActivity edit = open(mine, list, 1);
		assertFalse(edit.findViewById(R.id.edt_user_name).isFocusable());
		assertFalse(edit.findViewById(R.id.edt_paper_number).isFocusable());

		// Row 2 is unverified, so its fields stay editable and the name change below is accepted.
		edit = open(mine, list, 2);
		assertTrue(edit.findViewById(R.id.edt_user_name).isFocusable());
		setText(edit, R.id.edt_user_name, "赵小强");
		edit.findViewById(R.id.btn_finish).performClick();
		waitFor(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Robolectric does not deliver an activity result by itself, so the editor's result code
		// and Intent are passed to the list screen here. The list then reloads asynchronously,
		// which is why the next check waits instead of asserting.
		shadowOf(mine).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> rows(list, R.id.tv_name, R.id.tv_status).equals("张三 已通过;王芳 已通过;赵小强 未通过;"));

		mine.findViewById(R.id.btn_add_passenger).performClick();
		PassengerEditActivity add = start(PassengerEditActivity.class, shadowOf(mine).getNextStartedActivity());
		// An empty form is checked for the name before the ID number; a missing name is refused
		// first.
		add.findViewById(R.id.btn_finish).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		setText(add, R.id.edt_user_name, "刘洋");
		add.findViewById(R.id.btn_finish).performClick();
		assertEquals("证件号码不能为空", ShadowToast.getTextOfLatestToast());
		setText(add, R.id.edt_paper_number, "310104199208152623"); // 王芳's
		add.findViewById(R.id.btn_finish).performClick();
		// A duplicate ID number is refused only after a round trip, so the toast is awaited. The
		// form must stay open for the user to correct it.
		waitFor(() -> "该证件号码的乘客已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		setText(add, R.id.edt_paper_number, "110105199501010028");
		add.findViewById(R.id.btn_finish).performClick();
		waitFor(add::isFinishing);
		mine.findViewById(R.id.ll_btn_refresh).performClick();
		// After the refresh, rows are compared by name and ID number; endsWith ignores the
		// unchanged rows before the edited one.
		waitFor(() -> rows(list, R.id.tv_name, R.id.tv_number).endsWith("赵小强 420106198511207336;刘洋 110105199501010028;"));

		// left while a refresh runs: the answer finds the screen gone
		ActivityController<MyPassengerActivity> left = Robolectric.buildActivity(MyPassengerActivity.class).setup();
		left.get().findViewById(R.id.ll_btn_refresh).performClick();
		// The refresh shows a dialog. The screen is then finished and destroyed before the answer
		// arrives, and the test passes only if that late answer still closes the dialog.
		Dialog refreshing = ShadowDialog.getLatestDialog();
		left.get().finish();
		left.pause().stop().destroy();
		waitFor(() -> !refreshing.isShowing());
	}

	/** Job 11: the task settings' picker: unverified disabled, pre-checked, at most 5, returned. */
	@Test
	public void pickPassengers() throws Exception {
		login("test", "test123");
		// Four extra verified passengers are written locally (total_times 93; the last test shows
		// that 98 alone does not open the picker). Index 3..6 continue after the three passengers
		// the account lists.
		for (int i = 0; i < 4; i++) {
			store("P" + i, 93, 3 + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_tab_grab_ticket).performClick();
		main.findViewById(R.id.ll_btn_add).performClick();
		GrabTicketSettingActivity setting = start(GrabTicketSettingActivity.class, shadowOf(main).getNextStartedActivity());
		ListView chosen = (ListView) setting.findViewById(R.id.lvPassenger);

		SelectPassengerActivity picker = openPicker(setting);
		ListView list = (ListView) picker.findViewById(R.id.lvPassenger);
		tap(list, 0);
		tap(list, 1);
		finish(setting, picker);
		// The chosen list on the settings screen keeps the picker's row order.
		assertEquals("张三;王芳;", rows(chosen, R.id.tvPassengerName));

		picker = openPicker(setting);
		list = (ListView) picker.findViewById(R.id.lvPassenger);
		// A reopened picker pre-checks the earlier choice ("+"); the unverified row is unchecked
		// and its adapter position is disabled.
		assertTrue(rows(list, R.id.tvPassengerName, R.id.tvPassengerStatus, R.id.checkBox).startsWith("张三 已通过 +;王芳 已通过 +;赵强 未通过 -;P0 已通过 -;"));
		assertFalse(list.getAdapter().isEnabled(2));
		// Taps on positions 2..6. Position 2 is disabled and stays unchecked. Positions 3, 4 and 5
		// raise the checked count from 2 to 5, so position 6 would be the sixth and is refused
		// with the toast.
		for (int i = 2; i < 7; i++) {
			tap(list, i);
		}
		assertEquals("乘车人不能超过5位", ShadowToast.getTextOfLatestToast());
		assertEquals("张三 +;王芳 +;赵强 -;P0 +;P1 +;P2 +;P3 -;", rows(list, R.id.tvPassengerName, R.id.checkBox));
		finish(setting, picker);
		assertEquals("张三;王芳;P0;P1;P2;", rows(chosen, R.id.tvPassengerName));
	}

	/** ContactPersonDao's passed/unpassed split: logged out, only a verified passenger opens the picker. */
	@Test
	public void onlyVerifiedPassengersOpenThePicker() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No login here; which screen the add-passenger row opens depends only on the stored
		// passengers.
		main.findViewById(R.id.ll_btn_add).performClick();
		GrabTicketSettingActivity setting = start(GrabTicketSettingActivity.class, shadowOf(main).getNextStartedActivity());
		store("赵强", 98, 0);
		setting.findViewById(R.id.rlAddPassenger).performClick();
		// With only an unverified passenger stored, the click goes to the login screen instead of
		// the picker.
		assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		store("王芳", 93, 1);
		setting.findViewById(R.id.rlAddPassenger).performClick();
		assertEquals(SelectPassengerActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Fails on the class name if navigation went elsewhere, before Robolectric builds and
		// casts the activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void store(String name, int totalTimes, int index) {
		// Writes straight into the local database through the DAO, not through the service. The ID
		// number "ID" + index keeps each stored passenger distinct.
		ContactPersonDao dao = new ContactPersonDao(RuntimeEnvironment.getApplication());
		dao.open();
		ContactPerson person = new ContactPerson();
		person.passenger_name = name;
		person.passenger_id_no = "ID" + index;
		person.total_times = totalTimes;
		person.index_id = index;
		dao.insertPassengerInfo(person);
	}

	private static PassengerEditActivity open(MyPassengerActivity mine, ListView list, int position) {
		// Opens the edit form for a list row by tapping it and building the activity it started.
		tap(list, position);
		return start(PassengerEditActivity.class, shadowOf(mine).getNextStartedActivity());
	}

	private static SelectPassengerActivity openPicker(GrabTicketSettingActivity setting) {
		setting.findViewById(R.id.rlAddPassenger).performClick();
		return start(SelectPassengerActivity.class, shadowOf(setting).getNextStartedActivity());
	}

	private static void finish(GrabTicketSettingActivity setting, SelectPassengerActivity picker) {
		// Pressing finish sets the picker's result; it is then delivered to the settings screen by
		// hand.
		picker.findViewById(R.id.btnFinish).performClick();
		shadowOf(setting).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void tap(ListView list, int position) {
		// A fresh row view from the adapter is passed in, with the position also used as the item
		// id, so the row need not be laid out on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Each row's texts as the adapter shows them; "+"/"-" for a check box. */
	private static String rows(ListView list, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row, so the text reflects adapter
			// state even when the ListView has no laid-out children.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : ids) {
				TextView view = (TextView) row.findViewById(id);
				b.append(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "+" : "-") : view.getText()).append(' ');
			}
			// Replaces each row's trailing space with ';'. For example, ids name and status give
			// "name status;" for each row, and an empty adapter gives "".
			b.setCharAt(b.length() - 1, ';');
		}
		return b.toString();
	}
}
