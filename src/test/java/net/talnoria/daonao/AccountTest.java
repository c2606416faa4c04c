/*
 * Robolectric tests of the account screens: profile, avatar, name, university and password
 * changes, logout, feedback, the agreement and about pages, sharing and the broadcast receiver.
 * Each test starts from App.reset, logs in a numbered test account and drives the screens with
 * clicks and typed text. It then runs the main looper until the stub server's answer shows up as a
 * toast or as text.
 */
package net.talnoria.daonao;

import static net.talnoria.daonao.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.*;

import net.talnoria.daona.*;
import net.talnoria.daona.ui.*;
import net.talnoria.daona.wxpay.AppRegister;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		// Restarts the stub server and clears the static EventBus and post lists, so state left by
		// an earlier test does not leak in.
		reset();
	}

	/**
	 * Logs in as "1380000000" plus the digit, so 2 gives 13800000002. The university field leaving
	 * its placeholder text shows that the server's profile answer has been applied.
	 */
	private static ActivityController<UserActivity> profile(int user) throws Exception {
		login("1380000000" + user, "123456");
		ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class).setup();
		until(() -> !text(c.get(), R.id.user_university).equals("点击选择学校"));
		return c;
	}

	/**
	 * Always uses account 5; the caller fetches the screen that the menu entry started with next.
	 */
	private static MainActivity menu(int entry) throws Exception {
		login("13800000005", "123456");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.top_left_button);
		click(main, entry);
		return main;
	}

	/**
	 * t holds one more value than ids: t[i] goes into ids[i], and the last value is the toast
	 * expected after the click. For example, ids of length 1 with t = {"", "姓名不能为空"} types an
	 * empty name and waits for that toast.
	 */
	private static void form(Activity a, int button, int[] ids, String... t) throws Exception {
		for (int i = 0; i < ids.length; i++) {
			type(a, ids[i], t[i]);
		}
		click(a, button);
		untilToast(t[ids.length]);
	}

	private static void shows(Activity a, int id) throws Exception {
		// Waits until the button's drawable is a BitmapDrawable, which the test takes as the
		// loaded avatar.
		until(() -> ((ImageButton) a.findViewById(id)).getDrawable() instanceof BitmapDrawable);
	}

	private static String body(Activity a) {
		// Depends on the exact nesting of the agreement and about layouts: the second child of the
		// content root, then that child's first TextView.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0)).getText().toString();
	}

	@Test
	public void profile() throws Exception {
		UserActivity user = profile(2).get();
		assertEquals("李四 13800000002 西山师范学院", text(user, R.id.user_name) + " " + text(user, R.id.user_phone)
				+ " " + text(user, R.id.user_university));
	}

	@Test
	public void avatar() throws Exception {
		UserActivity user = profile(5).get();
		click(user, R.id.user_image);
		Intent pick = shadowOf(user).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Result code 0 (RESULT_CANCELED) with no data must toast that no image was chosen and
		// change nothing.
		shadowOf(user).receiveResult(pick, 0, null);
		assertEquals("没有选择任何图片", ShadowToast.getTextOfLatestToast());
		Bitmap picked = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
		// Result code -1 (RESULT_OK) with a bitmap in the "data" extra; the saved image name
		// starts with the user's number, here avatar_5_.
		shadowOf(user).receiveResult(pick, -1, new Intent().putExtra("data", picked));
		untilToast("头像已经修改");
		assertTrue(user.getSharedPreferences("user", 0).getString("image", "").startsWith("avatar_5_"));
		shows(user, R.id.user_image);
		// A freshly started main screen must show the same avatar on its top-left button.
		shows(start(MainActivity.class), R.id.top_left_button);
	}

	@Test
	public void changeName() throws Exception {
		ActivityController<UserActivity> c = profile(5);
		click(c.get(), R.id.user_name);
		ChangenameActivity name = next(c.get(), ChangenameActivity.class);
		assertEquals("钱七", text(name, R.id.changename_name));
		int[] ids = {R.id.changename_name};
		form(name, R.id.changename_save, ids, "", "姓名不能为空");
		form(name, R.id.changename_save, ids, "钱小七", "姓名修改成功");
		assertTrue(name.isFinishing());
		// Pausing and resuming makes the profile screen reload, so the new name appears only after
		// this.
		c.pause().resume();
		until(() -> text(c.get(), R.id.user_name).equals("钱小七"));
	}

	@Test
	public void changeUniversity() throws Exception {
		ActivityController<UserActivity> c = profile(5);
		click(c.get(), R.id.user_university);
		UniversityActivity uni = next(c.get(), UniversityActivity.class);
		ListView list = (ListView) uni.findViewById(R.id.university_list);
		until(() -> list.getChildCount() == 3);
		// Taps the third of the three university rows.
		list.performItemClick(list.getChildAt(2), 2, 0);
		untilToast("学校修改成功");
		assertTrue(uni.isFinishing());
		c.pause().resume();
		until(() -> text(c.get(), R.id.user_university).equals("南江理工大学"));
	}

	@Test
	public void changePassword() throws Exception {
		ActivityController<UserActivity> c = profile(4);
		click(c.get(), R.id.user_password);
		ChangePwActivity pw = next(c.get(), ChangePwActivity.class);
		int[] ids = {R.id.before_password, R.id.password, R.id.repassword};
		// Each row is old password, new password, repeat and the expected toast. The checks fire
		// in this order, and only the last row changes the password, to 654321.
		String[][] cases = {{"", "a", "a", "原密码不能为空"}, {"1", "", "", "密码不能为空"}, {"1", "a", "b", "请保证密码一致"},
				{"111111", "654321", "654321", "原密码错误"}, {"123456", "654321", "654321", "密码修改成功"}};
		for (String[] t : cases) {
			form(pw, R.id.change, ids, t);
		}
		// The new password must now be accepted, and a fresh login screen must refuse the old one.
		login("13800000004", "654321");
		form(start(LoginActivity.class), R.id.login, new int[] {R.id.login_phone, R.id.login_password},
				"13800000004", "123456", "密码错误");
	}

	@Test
	public void logout() throws Exception {
		UserActivity user = profile(1).get();
		click(user, R.id.logout);
		assertEquals("你已经登出", ShadowToast.getTextOfLatestToast());
		// Logging out empties every "user" preference and finishes the profile screen.
		assertTrue(user.getSharedPreferences("user", 0).getAll().isEmpty() && user.isFinishing());
		assertNotNull(next(user, StartActivity.class).findViewById(R.id.start_login));
	}

	@Test
	public void feedback() throws Exception {
		AdviceActivity advice = next(menu(R.id.menu2), AdviceActivity.class);
		// Empty, then three characters (too short), then a valid text; only the valid one finishes
		// the screen.
		String[][] cases = {{"", "内容不能为空"}, {"太慢了", "内容太短了，请多写些吧"}, {"希望晚上也能取件", "感谢您的反馈"}};
		for (String[] t : cases) {
			form(advice, R.id.advice_submit, new int[] {R.id.advice_editview}, t);
		}
		assertTrue(advice.isFinishing());
	}

	@Test
	public void aboutAndAgreement() throws Exception {
		StartActivity home = start(StartActivity.class);
		click(home, R.id.start_xieyi);
		XieyiActivity xieyi = next(home, XieyiActivity.class);
		assertTrue(body(xieyi).startsWith("用户协议\n\n1. "));
		click(xieyi, R.id.top_back_home);
		assertTrue(xieyi.isFinishing());
		AboutusActivity about = next(menu(R.id.menu4), AboutusActivity.class);
		assertTrue(body(about).startsWith("校园快递是一个"));
		click(about, R.id.top_back_home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void share() throws Exception {
		MainActivity main = menu(R.id.menu3);
		// The share entry starts a chooser whose EXTRA_INTENT is the SEND intent carrying the
		// title and text.
		Intent sheet = shadowOf(main).getNextStartedActivity(), send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
		// Joins the four values into one string so that one assertion checks them all.
		assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "分享|我是分享文本 http://sharesdk.cn", sheet.getAction()
				+ send.getAction() + send.getStringExtra(Intent.EXTRA_TITLE) + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(main.findViewById(R.id.menu3).isShown());
	}

	@Test
	public void wechatRegister() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent wx = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// The refresh broadcast must resolve to AppRegister as its first receiver.
		assertEquals(AppRegister.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(wx, 0).get(0).activityInfo.name);
		app.sendBroadcast(wx);
		// The receiver must log exactly one WXAPI line naming the app id it registers.
		until(() -> ShadowLog.getLogsForTag("WXAPI").size() == 1);
		assertTrue(ShadowLog.getLogsForTag("WXAPI").get(0).msg.contains("registerApp(YOUR_WECHAT_APP_ID)"));
	}
}
