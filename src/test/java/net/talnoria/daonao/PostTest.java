/*
 * Robolectric tests of the posts tab: paging and reloading of the pending and sent lists, the add
 * form with its pickers and weight-based price, editing and deleting a pending post, and opening a
 * sent post read-only. postTab logs in and selects the tab. The lists are reached through the
 * fragments' static instances, which App.reset clears before each test. pull drives both refresh
 * directions through the fragments' two-way listener.
 */
package net.talnoria.daonao;

import static net.talnoria.daonao.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.*;

import java.lang.reflect.Field;

import net.talnoria.daona.CompanyActivity;
import net.talnoria.daona.fragment.*;
import net.talnoria.daona.ui.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void listsPageAndReload() throws Exception {
		postTab("13800000006");
		PullToRefreshListView pending = list(Post1Fragment.getInstance()), sent = list(Post2Fragment.getInstance());
		// A page holds 10 rows; rows counts only data rows.
		until(() -> rows(pending) == 10 && rows(sent) == 10);
		assertTrue(pos(pending, "顺丰速运  待揽收") == 1 && pos(sent, "已在线付款") == 1 && pos(sent, "已线下付款") == 2);
		// Pulling up loads the next page and adds one row; pulling down reloads only the first
		// page of 10.
		pull(false, pending, sent);
		until(() -> rows(pending) == 11 && rows(sent) == 11);
		pull(true, pending, sent);
		until(() -> rows(pending) == 10 && rows(sent) == 10);
	}

	@Test
	public void addPost() throws Exception {
		MainActivity main = postTab("13800000001");
		click(main, R.id.post_add_button);
		AddPostActivity add = next(main, AddPostActivity.class);
		// For each field, submitting first shows the toast for the first field still empty, then
		// the field's picker fills it.
		String[] toasts = {"请选择收件人", "请选择寄件人", "请选择快递公司"}, rows = {"李梅", "张三（实验室）", "顺丰速运"};
		int[] fields = {R.id.add_post_deliveryaddress, R.id.add_post_postaddress, R.id.post_add_choose_company};
		int[] lists = {R.id.delivery_address_list, R.id.post_address_list, R.id.companylist};
		for (int i = 0; i < 3; i++) {
			click(add, R.id.add_post);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			click(add, fields[i]);
			// Both address fields open AddressActivity; the raw Class cast lets the two branches
			// share one type.
			Activity pick = next(add, i < 2 ? AddressActivity.class : (Class) CompanyActivity.class);
			tap(pick.findViewById(lists[i]), rows[i]);
			assertTrue(pick.isFinishing() && text(add, fields[i]).startsWith(rows[i]));
		}
		// One press of the weight's third child raises the price from 18.0 to 28.0.
		until(() -> "18.0元".equals(text(add, R.id.price)));
		ViewGroup weight = (ViewGroup) ((ViewGroup) add.findViewById(R.id.addandsub)).getChildAt(0);
		weight.getChildAt(2).performClick();
		until(() -> "28.0元".equals(text(add, R.id.price)));
		weight.getChildAt(0).performClick();
		weight.getChildAt(0).performClick();
		click(add, R.id.add_post);
		// After one increase and two decreases the weight is zero, which the form refuses; one
		// more increase makes it submittable.
		assertEquals("重量不能为零", ShadowToast.getTextOfLatestToast());
		weight.getChildAt(2).performClick();
		click(add, R.id.add_post);
		untilToast("提交成功,请等待快递员处理");
		assertTrue(add.isFinishing());
		// New pending rows read "sender → recipient".
		until(() -> pos(list(Post1Fragment.getInstance()), "张三（实验室） → 李梅") > 0);
		click(main, R.id.post_add_button);
		AddPostActivity again = next(main, AddPostActivity.class);
		// A new form starts with the last recipient, sender and company.
		assertTrue(screen(again).contains("李梅 13900000011 寄件人 张三（实验室） 13800000001 快递公司 顺丰速运"));
	}

	@Test
	public void pendingDetailsEditAndDelete() throws Exception {
		MainActivity main = postTab("13800000001");
		// Adds a post straight on the server; pulling down makes the pending list fetch it.
		call("c=post&a=addnew&post_address_id=1&delivery_address_id=2&company=2&weight=2");
		PullToRefreshListView pending = list(Post1Fragment.getInstance());
		pull(true, pending);
		tap(pending, "圆通速递");
		// Built here instead of through next, so that the controller can pause and resume it.
		ActivityController<PostDetailActivity> controller = Robolectric
				.buildActivity(PostDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		PostDetailActivity detail = controller.get();
		// 2 kg costs 16元; after one weight increase the detail shows 3 kg at 22元.
		until(() -> screen(detail).contains(
				"王刚-13900000012 收件地址 南京市 鼓楼区中山路 8 号 寄件人 张三-13800000001 重量(千克) 2千克 快递公司 圆通速递 价格 16元"));
		click(detail, R.id.post_edit);
		AddPostActivity edit = next(detail, AddPostActivity.class);
		until(() -> screen(edit).contains("王刚 13900000012 寄件人 张三 13800000001 快递公司 圆通速递"));
		((ViewGroup) ((ViewGroup) edit.findViewById(R.id.addandsub)).getChildAt(0)).getChildAt(2).performClick();
		click(edit, R.id.add_post);
		until(edit::isFinishing);
		// Resuming reloads the detail with the edited post.
		controller.pause().resume();
		until(() -> screen(detail).contains("3千克 快递公司 圆通速递 价格 22元"));
		click(detail, R.id.post_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> detail.isFinishing() && pos(pending, "圆通速递") < 0);
	}

	@Test
	public void sentRowOpensPaidPost() throws Exception {
		MainActivity main = postTab("13800000001");
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		tap(list(Post2Fragment.getInstance()), "已在线付款");
		PaidPostActivity paid = next(main, PaidPostActivity.class);
		until(() -> screen(paid).contains("已寄快递 收件人 王刚-13900000012 收件地址 南京市 鼓楼区中山路 8 号 寄件人 张三-13800000001"));
		// The paid screen hides the delete button, so its text must not appear.
		assertFalse(screen(paid).contains("删除"));
	}

	private static MainActivity postTab(String phone) throws Exception {
		MainActivity main = next(login(phone, "123456"), MainActivity.class);
		((RadioButton) main.findViewById(R.id.main_footbar_3)).setChecked(true);
		until(() -> Post1Fragment.getInstance().getView() != null && Post2Fragment.getInstance().getView() != null);
		return main;
	}

	private static void pull(boolean down, PullToRefreshBase... lists) throws Exception {
		// Unlike AddressTest, these fragments register the two-way listener held in a separate
		// private field.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		for (PullToRefreshBase p : lists) {
			PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) f.get(p);
			if (down) {
				listener.onPullDownToRefresh(p);
			} else {
				listener.onPullUpToRefresh(p);
			}
		}
	}

	private static PullToRefreshListView list(Fragment f) {
		return (PullToRefreshListView) f.getView().findViewById(R.id.list);
	}

	private static int rows(View v) {
		// Leaves out the header and footer that the pull-to-refresh list adds.
		return lv(v).getCount() - lv(v).getHeaderViewsCount() - lv(v).getFooterViewsCount();
	}
}
