/*
 * Tests SelectCityActivity, the station picker opened from the query tab's departure field, and
 * the local station table it fills. openPicker waits for the progress dialog to close, which the
 * second test ties to the stations being stored. rows renders the table as three cells per row,
 * separated by spaces and ended by "|", so empty cells show as extra spaces. Results go back to
 * MainActivity by hand through receiveResult.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tellania.yidaticket.data.StationInfoDao;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.ui.SelectCityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StationPickerTest extends AppTestCase {

	/** Job 4: the query tab's departure station picked by pinyin, name or telecode; the arrival station refused. */
	@Test
	public void pickStation() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView from = (TextView) main.findViewById(R.id.tv_from_station);
		from.performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		SelectCityActivity picker = openPicker(request);
		TableLayout table = (TableLayout) picker.findViewById(R.id.tl_cities);
		// Before any search, the table begins with a fixed set of stations, three per row.
		assertTrue(rows(table).startsWith("北京 上海 天津|重庆 长沙 长春|"));

		EditText search = (EditText) picker.findViewById(R.id.edit_city_name);
		search.setText("beijing");
		// Pinyin and Chinese name give the same matches; five stations fill one full row and one
		// row with an empty third cell.
		assertEquals("北京北 北京东 北京|北京南 北京西 |", rows(table));
		search.setText("北京");
		assertEquals("北京北 北京东 北京|北京南 北京西 |", rows(table));
		search.setText("aershan");
		// A single match leaves two empty cells, hence the two spaces before "|".
		assertEquals("阿尔山  |", rows(table));
		search.setText("SHH");
		assertEquals("上海 上海虹桥 |", rows(table));
		// SHH is the arrival station's telecode, so choosing it as departure is refused with a
		// toast and the picker stays open.
		cell(table, 0, 0).performClick();
		assertEquals("出发地和目的地不能相同", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		search.setText("VNP");
		cell(table, 0, 0).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The picked station's name becomes the text and its telecode the tag.
		assertEquals("北京南", from.getText().toString());
		assertEquals("VNP", from.getTag());

		// the refused station does not come back with the back key
		from.performClick();
		picker = openPicker(shadowOf(main).getNextStartedActivity());
		((EditText) picker.findViewById(R.id.edit_city_name)).setText("SHH");
		cell((TableLayout) picker.findViewById(R.id.tl_cities), 0, 0).performClick();
		// After a refused pick, the back key must finish without result code 200, so the refused
		// station is not returned.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(picker.isFinishing());
		assertNotEquals(200, shadowOf(picker).getResultCode());
	}

	/** station_in_one is replaced only by a list of more than 100 stations; a shorter one is added on top. */
	@Test
	public void stationTableReplacedOnlyByFullList() throws Exception {
		// A null Intent opens the picker with no request, only to fill the station table.
		openPicker(null);
		StationInfoDao dao = new StationInfoDao(RuntimeEnvironment.getApplication());
		dao.open();
		assertEquals(146, dao.getAllStationsCount());
		// A two-station list is added on top of the existing rows: 146 + 2 = 148.
		dao.insertStations("var station_names ='@jia|甲站|JIA|jiazhan|jz|0@yii|乙站|YII|yizhan|yz|1'");
		assertEquals(148, dao.getAllStationsCount());
		openPicker(null);
		// Opening the picker again loads the full list, which replaces the table and brings the
		// count back to 146.
		assertEquals(146, dao.getAllStationsCount());
	}

	/** Opens the picker and waits until the stations from the service are stored. */
	private SelectCityActivity openPicker(Intent intent) throws Exception {
		SelectCityActivity picker = Robolectric.buildActivity(SelectCityActivity.class, intent).setup().get();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return picker;
	}

	private static TextView cell(TableLayout table, int row, int column) {
		// Each table row is a ViewGroup whose children are the station cells.
		return (TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(column);
	}

	private static String rows(TableLayout table) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < table.getChildCount(); r++) {
			b.append(cell(table, r, 0).getText()).append(' ').append(cell(table, r, 1).getText()).append(' ')
					.append(cell(table, r, 2).getText()).append('|');
		}
		return b.toString();
	}
}
