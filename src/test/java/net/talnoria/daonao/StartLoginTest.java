/*
 * Robolectric tests that walk the start screen, login, password recovery and the main screen
 * through the statically imported App helpers, with reset() called before each test. Each test
 * opens an activity, presses or fills views by id, then checks what followed: the next started
 * intent, which activities are finishing, the latest toast and the "user" SharedPreferences that
 * hold the login token. Toasts raised before any request are read straight after the click, while
 * refusals that come back from the server are awaited with untilToast.
 */
package net.talnoria.daonao;

import static net.talnoria.daonao.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;

import net.talnoria.daona.AboutusActivity;
import net.talnoria.daona.AdviceActivity;
import net.talnoria.daona.fragment.CheckFragment;
import net.talnoria.daona.fragment.DeliveryFragment;
import net.talnoria.daona.fragment.PostFragmnet;
import net.talnoria.daona.ui.LoginActivity;
import net.talnoria.daona.ui.MainActivity;
import net.talnoria.daona.ui.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Same preferences file the app uses: a "token" stored here makes StartActivity skip to
	 * MainActivity, and logout must leave it empty.
	 */
	private static SharedPreferences user() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	@Test
	public void startPageOpensLoginAndAgreement() {
		StartActivity start = start(StartActivity.class);
		assertNotNull(start.findViewById(R.id.start_pager));
		click(start, R.id.start_login);
		next(start, LoginActivity.class);
		click(start, R.id.start_xieyi);
		assertEquals("用户协议", text(next(start, XieyiActivity.class), R.id.top_title));
	}

	@Test
	public void storedTokenGoesStraightToMain() {
		user().edit().putString("token", "abc").commit();
		StartActivity start = start(StartActivity.class);
		// With a token the start screen finishes itself at once, and its first started intent
		// names MainActivity.
		assertTrue(start.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginOpensMainAndClosesStartAndLogin() throws Exception {
		StartActivity start = start(StartActivity.class);
		Activity login = login("13800000001", "123456");
		MainActivity main = next(login, MainActivity.class);
		assertTrue(start.isFinishing() && login.isFinishing());
		// The server draws a new random token on every login, so only its presence is checked.
		assertFalse(user().getString("token", "").isEmpty());
		assertEquals("张三", text(main, R.id.username));
	}

	@Test
	public void loginRefusals() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// An empty phone, then an empty password, are refused on the device before any request, in
		// that order.
		click(login, R.id.login);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_phone, "13800000001");
		click(login, R.id.login);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login);
		// A wrong password is only known after a server round trip, hence the wait instead of
		// reading the toast at once.
		untilToast("密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordResetsIt() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_forget_password);
		GetBackActivity getBack = next(login, GetBackActivity.class);
		click(getBack, R.id.getback_submit);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(getBack, R.id.getback_phone, "13899999999");
		click(getBack, R.id.getback_submit);
		untilToast("该手机号未注册");
		assertFalse(getBack.isFinishing());
		type(getBack, R.id.getback_phone, "13800000003");
		click(getBack, R.id.getback_submit);
		untilToast("新密码已通过短信发送");
		assertTrue(getBack.isFinishing());
		// Recovery replaced the password with a random six-digit one, so the old password is now
		// refused and nothing starts.
		Activity again = login("13800000003", "123456");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void mainScreenTabsMenuAndLogout() throws Exception {
		MainActivity main = next(login("13800000001", "123456"), MainActivity.class);
		// XGPushManager.registerPush logs once under this tag per call, so exactly one entry means
		// main registered push once.
		assertEquals(1, ShadowLog.getLogsForTag("XGPush").size());
		// Checking buttons 2, 3, 1 in turn must show tabs[(i + 1) % 3]: footbar_2 shows
		// CheckFragment, footbar_3 PostFragmnet, footbar_1 DeliveryFragment.
		Class<?>[] tabs = {DeliveryFragment.class, CheckFragment.class, PostFragmnet.class};
		int[] buttons = {R.id.main_footbar_2, R.id.main_footbar_3, R.id.main_footbar_1};
		for (int i = 0; i < 3; i++) {
			((RadioButton) main.findViewById(buttons[i])).setChecked(true);
			// Fragment changes are committed asynchronously; running them now lets
			// findFragmentById see the new fragment.
			main.getSupportFragmentManager().executePendingTransactions();
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_main);
			assertEquals(tabs[(i + 1) % 3], shown.getClass());
			assertEquals(i == 2, main.findViewById(R.id.top_right_button).getVisibility() == View.VISIBLE);
		}
		View menu = main.findViewById(R.id.menu1);
		assertFalse(menu.isShown());
		int[] entries = {R.id.menu1, R.id.menu2, R.id.menu4, R.id.avatar_imagebutton};
		Class<?>[] opened = {AddressActivity.class, AdviceActivity.class, AboutusActivity.class, UserActivity.class};
		// Each menu entry opens its activity and closes the menu, so the menu is reopened with the
		// top-left button on every pass.
		for (int i = 0; i < entries.length; i++) {
			click(main, R.id.top_left_button);
			assertTrue(menu.isShown());
			click(main, entries[i]);
			assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			assertFalse(menu.isShown());
		}
		click(main, R.id.top_left_button);
		click(main, R.id.menu3);
		// menu3 shares, which must start a system chooser intent rather than a named activity.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
		click(main, R.id.logout);
		assertEquals("", user().getString("token", ""));
		assertTrue(main.isFinishing());
		next(main, StartActivity.class);
	}
}
