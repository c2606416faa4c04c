/*
 * Robolectric tests for parcel tracking from the main screen's check tab: picking a company,
 * querying a number and replaying a query from history. setUp logs in, builds MainActivity from
 * the intent that login started and opens the check tab, keeping the controller and the fragment
 * in fields for the helpers. choose() and query() wrap the two steps every test needs, and since
 * lists fill asynchronously, their rows are awaited with App.until before being read.
 */
package net.talnoria.daonao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import net.talnoria.daona.CompanyActivity;
import net.talnoria.daona.ResultActivity;
import net.talnoria.daona.fragment.CheckFragment;
import net.talnoria.daona.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	/**
	 * Kept so choose() can move main through pause, stop, restart and resume around the company
	 * screen, as when another activity covers it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private CheckFragment check;

	@Before
	public void setUp() throws Exception {
		App.reset();
		// login() returns the login screen; the intent it started is reused to build MainActivity.
		Intent intent = shadowOf(App.login("13800000001", "123456")).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		App.click(main, R.id.main_footbar_2);
		check = (CheckFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_main);
	}

	private void choose(int row) throws Exception {
		check.companyTextView.performClick();
		CompanyActivity company = App.next(main, CompanyActivity.class);
		// Main is stopped while the company list is in front, then restarted and resumed after the
		// pick, so its return path runs.
		controller.pause().stop();
		ListView list = (ListView) company.findViewById(R.id.companylist);
		// Waits for at least four rows, enough for rows 1 and 2 that the tests pick.
		App.until(() -> list.getChildCount() > 3);
		list.performItemClick(list.getChildAt(row), row, 0);
		assertTrue(company.isFinishing());
		controller.restart().resume();
	}

	private ListView query(String no, int lines) throws Exception {
		check.noEditText.setText(no);
		App.click(main, R.id.check_check);
		ResultActivity result = App.next(main, ResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.result);
		App.until(() -> list.getChildCount() == lines);
		return list;
	}

	private static String line(ListView list, int i) {
		return App.text(list.getChildAt(i), R.id.result_time) + " " + App.text(list.getChildAt(i), R.id.result_message);
	}

	@Test
	public void companyListPicksCompany() throws Exception {
		choose(2);
		assertEquals("顺丰速运", check.companyTextView.getText().toString());
	}

	@Test
	public void queryShowsTrace() throws Exception {
		choose(1);
		// Trace lines come newest first: row 0 is the latest event and row 3 the earliest.
		ListView list = query("YT7012345678", 4);
		assertEquals("圆通速递   YT7012345678", App.text((ResultActivity) list.getContext(), R.id.result_name));
		assertEquals("2026-12-04 15:32:00 【南京市】已签收，签收人：王刚", line(list, 0));
		assertEquals("2026-12-02 18:20:00 【杭州市】东湖大学代收点已揽收", line(list, 3));
	}

	@Test
	public void queryRefusals() throws Exception {
		// Checks run in this order: company chosen, number present, number longer than five
		// characters ("12345" is refused), then the server's no-trace answer.
		App.click(main, R.id.check_check);
		assertEquals("请选择公司", ShadowToast.getTextOfLatestToast());
		choose(1);
		App.click(main, R.id.check_check);
		assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
		check.noEditText.setText("12345");
		App.click(main, R.id.check_check);
		assertEquals("快递单号必须大于5位", ShadowToast.getTextOfLatestToast());
		query("YT0000000000", 0);
		App.untilToast("暂无该单号的物流信息");
	}

	@Test
	public void historyRerunsQuery() throws Exception {
		choose(2);
		// Two queries, so history holds two entries with the later one on top; row 1 is the
		// earlier query and is rerun.
		query("SF1402026120", 4);
		choose(1);
		query("YT7012345678", 4);
		App.click(main, R.id.check_hostory);
		HistoryActivity history = App.next(main, HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.history_list);
		App.until(() -> list.getChildCount() == 2);
		assertEquals("圆通速递   YT7012345678", App.text(list.getChildAt(0), R.id.history_item_title));
		assertTrue(App.text(list.getChildAt(1), R.id.history_item_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		list.performItemClick(list.getChildAt(1), 1, 0);
		ResultActivity result = App.next(history, ResultActivity.class);
		ListView lines = (ListView) result.findViewById(R.id.result);
		App.until(() -> lines.getChildCount() == 4);
		assertEquals("顺丰速运   SF1402026120", App.text(result, R.id.result_name));
		assertEquals("2026-12-04 12:02:00 已签收，感谢使用顺丰，期待再次为您服务", line(lines, 0));
		App.click(main, R.id.check_hostory);
		ListView again = (ListView) App.next(main, HistoryActivity.class).findViewById(R.id.history_list);
		App.until(() -> again.getChildCount() > 0);
		// getCount counts adapter items, not just laid-out rows: rerunning from history must not
		// add an entry.
		assertEquals(2, again.getCount());
	}
}
