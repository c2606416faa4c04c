/*
 * Robolectric tests of the address book: the recipient and sender lists, the add and edit forms
 * with their validation, the city picker, delete mode on both pages, failed reloads and choosing
 * mode. setUp logs in account 1 and keeps its main screen. open() goes through that screen's side
 * menu, so every test reaches the address book the way a user would. Rows a test adds with
 * App.call are deleted again by the ids that call returned.
 */
package net.talnoria.daonao;

import static net.talnoria.daonao.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.*;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import net.talnoria.daona.model.PostAddress;
import net.talnoria.daona.ui.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * The logged-in main screen; open() needs it, and deleteModeOnScrolledLists replaces it with
	 * another account's.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		reset();
		// login returns the login screen; next starts the main screen it launched.
		main = next(login("13800000001", "123456"), MainActivity.class);
	}

	@Test
	public void listsShowAndReload() throws Exception {
		AddressActivity a = open().get();
		View d = a.findViewById(R.id.delivery_address_list), p = a.findViewById(R.id.post_address_list);
		// Recipient rows read "name-phone province city address" and sender rows "name  phone
		// address" with two spaces. Position 0 is the list's header, so data rows sit at positions
		// above 0.
		until(() -> pos(d, "李梅-13900000011 浙江省 杭州市 西湖区文三路 100 号") > 0 && pos(p, "张三  13800000001 东湖大学南区") > 0);
		// cityid=5 shows as 江苏省 苏州市 in the row checked below.
		int da = call("c=deliveryaddress&a=add&name=列表甲&phone=13911110001&address=人民路 1 号&cityid=5");
		int pa = call("c=postaddress&a=add&name=列表乙&phone=13911110002&address=东区 1 号");
		// Calls the refresh listeners directly so both lists fetch the rows just added.
		pull(d, p);
		until(() -> pos(d, "列表甲-13911110001 江苏省 苏州市 人民路 1 号") > 0 && pos(p, "列表乙  13911110002 东区 1 号") > 0);
		call("c=deliveryaddress&a=delete&id=" + da);
		call("c=postaddress&a=delete&id=" + pa);
	}

	@Test
	public void addRecipient() throws Exception {
		ActivityController<AddressActivity> c = open();
		AddressActivity a = c.get();
		click(a, R.id.add_delivery_address);
		AddDeliveryAddressActivity f = next(a, AddDeliveryAddressActivity.class);
		fill(f, "测试甲", "13911112222", "测试路 1 号");
		// fill leaves the city empty, so its final click is refused with this toast.
		assertEquals("城市不能为空", ShadowToast.getTextOfLatestToast());
		click(f, R.id.address_go_city);
		CityActivity city = next(f, CityActivity.class);
		tap(city.findViewById(R.id.city_list), "宁波市");
		// Picking a city finishes the picker and writes the city name into the form's city button.
		assertTrue(city.isFinishing() && "宁波市".equals(text(f, R.id.address_go_city)));
		click(f, R.id.address_add);
		untilToast("添加成功");
		// Resuming the address screen reloads its lists.
		c.pause().resume();
		until(() -> pos(a.findViewById(R.id.delivery_address_list), "测试甲-13911112222 浙江省 宁波市 测试路 1 号") > 0);
		click(a, R.id.add_delivery_address);
		// A new add form starts with the last city chosen.
		assertEquals("宁波市", text(next(a, AddDeliveryAddressActivity.class), R.id.address_go_city));
	}

	@Test
	public void editRecipient() throws Exception {
		int id = call("c=deliveryaddress&a=add&name=编辑乙&phone=13911110003&address=观前街 2 号&cityid=5");
		ActivityController<AddressActivity> c = open();
		View d = c.get().findViewById(R.id.delivery_address_list);
		tap(d, "编辑乙");
		AddDeliveryAddressActivity e = next(c.get(), AddDeliveryAddressActivity.class);
		// The screen text interleaves the field labels with the prefilled values.
		assertTrue(screen(e).contains("编辑乙 电话 13911110003 城市 苏州市 地址 观前街 2 号"));
		type(e, R.id.address_address, "观前街 3 号");
		click(e, R.id.address_add);
		untilToast("修改成功");
		c.pause().resume();
		until(() -> pos(d, "编辑乙-13911110003 江苏省 苏州市 观前街 3 号") > 0);
		call("c=deliveryaddress&a=delete&id=" + id);
	}

	@Test
	public void addAndEditSender() throws Exception {
		ActivityController<AddressActivity> c = open();
		AddressActivity a = c.get();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		click(a, R.id.add_post_address);
		fill(next(a, AddPostAddressActivity.class), "寄件丙", "13911113333", "北区 1 号");
		untilToast("添加成功");
		c.pause().resume();
		View p = a.findViewById(R.id.post_address_list);
		tap(p, "寄件丙  13911113333 北区 1 号");
		AddPostAddressActivity e = next(a, AddPostAddressActivity.class);
		assertTrue(screen(e).contains("寄件丙 电话 13911113333 地址 北区 1 号"));
		type(e, R.id.address_address, "北区 2 号");
		click(e, R.id.address_add);
		untilToast("修改成功");
		c.pause().resume();
		until(() -> pos(p, "寄件丙  13911113333 北区 2 号") > 0);
	}

	@Test
	public void deleteMode() throws Exception {
		call("c=deliveryaddress&a=add&name=删除丁&phone=13911110004&address=五马街 4 号&cityid=3");
		ActivityController<AddressActivity> c = open();
		AddressActivity a = c.get();
		ListView d = ((PullToRefreshListView) a.findViewById(R.id.delivery_address_list)).getRefreshableView();
		// The row must exist in the adapter and also be a laid-out child, because box reads its
		// checkbox from the child views.
		until(() -> pos(d, "删除丁") > 0 && d.getChildCount() > pos(d, "删除丁"));
		click(a, R.id.top_right_button);
		// The top-right button toggles delete mode: checkboxes appear and the add button becomes
		// the delete button.
		assertTrue(box(d, 1).isShown() && "点击删除".equals(text(a, R.id.add_delivery_address)));
		click(a, R.id.add_delivery_address);
		// Deleting with nothing checked only toasts that the selection is empty.
		assertEquals("选择为空", ShadowToast.getTextOfLatestToast());
		box(d, pos(d, "删除丁")).setChecked(true);
		click(a, R.id.add_delivery_address);
		untilToast("删除成功");
		until(() -> pos(d, "删除丁") < 0 && pos(d, "李梅") > 0);
		click(a, R.id.top_right_button);
		assertTrue(!box(d, 1).isShown() && "添加收件人".equals(text(a, R.id.add_delivery_address)));
		// Destroys the screen and reopens it, so delete mode below starts on a fresh screen.
		c.pause().stop().destroy();
		AddressActivity again = open().get();
		until(() -> pos(again.findViewById(R.id.delivery_address_list), "李梅") > 0);
		click(again, R.id.top_right_button);
		assertEquals("点击删除", text(again, R.id.add_delivery_address));
		((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1);
		click(again, R.id.top_right_button);
		click(again, R.id.top_right_button);
		// After switching to the sender page and toggling twice more, the sender button must read
		// as an add button.
		assertEquals("添加寄件人", text(again, R.id.add_post_address));
	}

	@Test
	public void deleteModeOnScrolledLists() throws Exception {
		// Account 6 with eight extra rows per list, so the lists need scrolling.
		main = next(login("13800000006", "123456"), MainActivity.class);
		for (int i = 0; i < 8; i++) {
			call("c=deliveryaddress&a=add&name=滚动" + i + "&phone=1391111000" + i + "&address=长街 " + i + " 号&cityid=1");
			call("c=postaddress&a=add&name=滚寄" + i + "&phone=1391112000" + i + "&address=西区 " + i + " 号");
		}
		AddressActivity a = open().get();
		int[] lists = {R.id.delivery_address_list, R.id.post_address_list}, buttons = {R.id.add_delivery_address, R.id.add_post_address};
		for (int i = 0; i < 2; i++) {
			// A final copy of i for the lambdas.
			int t = i;
			((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(t);
			ListView l = lv(a.findViewById(lists[t]));
			// Waits for a row known to be in account 6's list on that page.
			until(() -> pos(l, t == 0 ? "吴十" : "孙八") > 0);
			// Position of the last data row: with a header, N rows and one footer, count is N+2
			// and last is N.
			int count = l.getCount(), last = count - l.getFooterViewsCount() - 1;
			l.setSelection(last);
			// A first visible position above 1 proves the list scrolled, so child index and
			// adapter position really differ.
			until(() -> l.getFirstVisiblePosition() > 1 && l.getLastVisiblePosition() >= last);
			// Keeps the first word of the last row, its name, to check afterwards that the row is
			// gone.
			String row = all(l.getChildAt(last - l.getFirstVisiblePosition())).split(" ")[0];
			click(a, R.id.top_right_button);
			box(l, last).setChecked(true);
			// On the second pass the latest toast still reads as a successful delete; resetting
			// stops untilToast from passing at once.
			ShadowToast.reset();
			click(a, buttons[t]);
			untilToast("删除成功");
			until(() -> l.getCount() == count - 1);
			assertTrue(row, pos(l, row) < 0);
			// Leaves delete mode before switching pages.
			click(a, R.id.top_right_button);
		}
	}

	@Test
	public void failedReloadShowsNoStaleRowsAndStopsSpinner() throws Exception {
		ActivityController<AddressActivity> c = open();
		PullToRefreshListView d = c.get().findViewById(R.id.delivery_address_list), p = c.get().findViewById(R.id.post_address_list);
		until(() -> all(d).contains("李梅") && all(p).contains("张三（实验室）"));
		String port = System.getProperty("socksProxyPort");
		// Changes the SOCKS proxy port property so server requests fail; the finally block
		// restores the earlier value.
		System.setProperty("socksProxyPort", "1");
		try {
			ShadowToast.reset();
			c.pause().resume();
			// One failure toast for each list reloading on resume.
			until(() -> ShadowToast.shownToastCount() == 2);
			// A failed reload must drop the rows it showed before.
			assertFalse(all(d).contains("李梅") || all(p).contains("张三（实验室）"));
			// setRefreshing(false) enters the refreshing state without scrolling; the failing
			// reload below must end it.
			d.setRefreshing(false);
			pull(d);
			until(() -> ShadowToast.shownToastCount() == 3);
			assertEquals("服务器无法连接", ShadowToast.getTextOfLatestToast());
			assertFalse(d.isRefreshing());
		} finally {
			System.setProperty("socksProxyPort", port);
		}
	}

	@Test
	public void choosingModeHandsRowBack() throws Exception {
		AddPostActivity add = start(AddPostActivity.class);
		click(add, R.id.add_post_postaddress);
		AddressActivity a = next(add, AddressActivity.class);
		// Opened for choosing, the screen hides the delete-mode toggle.
		assertFalse(a.findViewById(R.id.top_right_button).isShown());
		tap(a.findViewById(R.id.post_address_list), "张三（实验室）");
		assertTrue(a.isFinishing());
		// Tapping a sender row finishes the screen and leaves the chosen address as a sticky
		// PostAddress event.
		assertEquals("东湖大学理工楼 415", EventBus.getDefault().getStickyEvent(PostAddress.class).address);
	}

	/**
	 * Builds the screen from the intent main started rather than through next, and returns the
	 * controller so tests can pause and resume it.
	 */
	private ActivityController<AddressActivity> open() {
		click(main, R.id.top_left_button);
		click(main, R.id.menu1);
		return Robolectric.buildActivity(AddressActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static void pull(View... lists) throws Exception {
		// Reads the private single-mode listener by reflection and calls onRefresh on it, reaching
		// the reload without touch gestures.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		for (View p : lists) {
			((PullToRefreshBase.OnRefreshListener) f.get(p)).onRefresh((PullToRefreshBase) p);
		}
	}

	/**
	 * Fills name, phone and address one by one, checking that each click before is refused for the
	 * first empty field in that order. values needs three entries, and city is left alone.
	 */
	private static void fill(Activity f, String... values) {
		int[] ids = {R.id.address_name, R.id.address_phone, R.id.address_address};
		String[] toasts = {"姓名不能为空", "电话不能为空", "地址不能为空"};
		for (int i = 0; i < 3; i++) {
			click(f, R.id.address_add);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			type(f, ids[i], values[i]);
		}
		click(f, R.id.address_add);
	}

	private static CheckBox box(ListView l, int position) {
		// ListView children cover only the visible rows, so the adapter position minus the first
		// visible position gives the child index.
		return (CheckBox) l.getChildAt(position - l.getFirstVisiblePosition()).findViewById(R.id.is_delete);
	}
}
