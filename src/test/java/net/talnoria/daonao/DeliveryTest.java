/*
 * Robolectric tests of the delivery notice list on the main screen: newest-first order, time
 * formatting, reloading by a pull gesture, opening a notice's detail and delete mode. open() logs
 * in and waits for the list's rows, and the tests read notices through the list's child views.
 * Time expectations are built with the same formatter pattern, so they hold in any time zone the
 * tests run in.
 */
package net.talnoria.daonao;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;

import net.talnoria.daona.DeliveryDetailActivity;
import net.talnoria.daona.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

	private MainActivity main;
	private PullToRefreshListView ptr;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		App.reset();
	}

	private void open(String phone) throws Exception {
		main = App.next(App.login(phone, "123456"), MainActivity.class);
		ptr = (PullToRefreshListView) main.findViewById(R.id.delivery_list);
		list = ptr.getRefreshableView();
		// More than two children means the header plus at least two notice rows.
		App.until(() -> list.getChildCount() > 2);
	}

	private String message(int row) {
		// The +1 skips the header child; subtracting the first visible position turns a position
		// into a child index.
		return App.text(list.getChildAt(row + 1 - list.getFirstVisiblePosition()), R.id.delivery_item_message);
	}

	private static String time(String pattern, long seconds) {
		// The server's times are in seconds and SimpleDateFormat takes milliseconds.
		return new SimpleDateFormat(pattern).format(seconds * 1000);
	}

	@Test
	public void listShowsNewestFirstAndPullReloads() throws Exception {
		open("13800000001");
		assertEquals("您的申通快递已到图书馆快递点，取件码 1-0433", message(0));
		assertEquals(time("yyyy-MM-dd HH:mm", 1796549100), App.text(list.getChildAt(1), R.id.delivery_item_time));
		assertEquals("您的韵达快递已到南门驿站，取件码 3-1105", message(1));
		int count = list.getCount();
		for (int y = 0; y <= 400; y += 20) {
			// Drags from y=20 to y=420 in steps of 20: action 0 (DOWN) at the start, 1 (UP) at the
			// end, 2 (MOVE) for the 19 steps between.
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? 0 : y == 400 ? 1 : 2, 100, 20 + y, 0));
		}
		App.until(() -> !ptr.isRefreshing());
		// Reloading must neither duplicate nor lose rows.
		assertEquals(count, list.getCount());
		assertEquals("您的申通快递已到图书馆快递点，取件码 1-0433", message(0));
	}

	@Test
	public void rowOpensDetail() throws Exception {
		open("13800000001");
		// Child and position 2 are the second notice, after the header.
		list.performItemClick(list.getChildAt(2), 2, 0);
		DeliveryDetailActivity detail = App.next(main, DeliveryDetailActivity.class);
		assertEquals("您的韵达快递已到南门驿站，取件码 3-1105", App.text(detail, R.id.delivery_message));
		assertEquals(time("yyyy-MM-dd HH:mm:ss", 1796431800), App.text(detail, R.id.delivery_createtime));
		Intent intent = new Intent().putExtra("message", "m").putExtra("createtime", "12345");
		// A createtime given as the string "12345" must show the unknown-time text rather than a
		// date.
		assertEquals("未知时间", App.text(App.start(DeliveryDetailActivity.class, intent), R.id.delivery_createtime));
	}

	@Test
	public void deleteModeDeletesCheckedRows() throws Exception {
		open("13800000002");
		int count = list.getCount();
		App.click(main, R.id.top_right_button);
		// The checkbox of the second data row.
		CheckBox box = (CheckBox) list.getChildAt(2).findViewById(R.id.is_delete);
		assertEquals(View.VISIBLE, box.getVisibility());
		App.click(main, R.id.delivery_delete);
		assertEquals("选择为空", ShadowToast.getTextOfLatestToast());
		box.performClick();
		App.click(main, R.id.delivery_delete);
		App.untilToast("删除成功");
		App.until(() -> list.getCount() == count - 1);
		// After the delete, the list's first notice must be this one.
		assertEquals("您的圆通速递已到西区驿站，取件码 2-3402", message(0));
		App.click(main, R.id.top_right_button);
		assertEquals(View.GONE, main.findViewById(R.id.delivery_delete).getVisibility());
		// Leaving delete mode hides the delete button and every row's checkbox.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.is_delete).getVisibility());
	}
}
