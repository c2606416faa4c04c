package net.talnoria.daonao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import net.talnoria.daona.fragment.Post1Fragment;
import net.talnoria.daona.fragment.Post2Fragment;
import net.talnoria.daona.ui.LoginActivity;
import net.talnoria.stub.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** Shared test helper: the stub server, starting screens, waiting for the server's answers on the main looper. */
public class App {

	/** Starts the stub server; gives each test an empty EventBus and new post lists (static, they outlive a test's screens). */
	public static void reset() throws Exception {
		StubServer.start();
		Field[] fields = {EventBus.class.getDeclaredField("defaultInstance"),
				Post1Fragment.class.getDeclaredField("instance"), Post2Fragment.class.getDeclaredField("instance")};
		for (Field field : fields) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent());
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the screen that {@code from} asked for, checking it is the expected one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen started", intent != null);
		assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
		return start(expected, intent);
	}

	/** Runs the main looper until the condition holds (answers of the stub server arrive there). */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
	}

	public static void untilToast(String text) throws InterruptedException {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the login screen; answers it once it has opened the main screen or toasted a refusal. */
	public static Activity login(String phone, String password) throws InterruptedException {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_phone, phone);
		type(login, R.id.login_password, password);
		ShadowToast.reset();
		click(login, R.id.login);
		until(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		return login;
	}

	/** Sends a backend call straight to the stub server as the logged-in user; answers result.id (0 without one). */
	public static int call(String query) throws Exception {
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getString("token", "");
		URI uri = new URI("http", "203.0.113.1", "/index.php", query + "&token=" + token, null);
		JSONObject answer = new JSONObject(new Scanner(new URL(uri.toASCIIString()).openStream(), "UTF-8").useDelimiter("\\A").next());
		assertEquals(1, answer.getInt("success"));
		return answer.has("result") ? answer.getJSONObject("result").getInt("id") : 0;
	}

	public static ListView lv(View v) {
		return v instanceof ListView ? (ListView) v : ((PullToRefreshListView) v).getRefreshableView();
	}

	/** Taps the first row of a list that shows the text. */
	public static void tap(View v, String text) throws Exception {
		until(() -> pos(v, text) >= 0);
		lv(v).performItemClick(v, pos(v, text), 0);
	}

	/** The position of the first row of a list that shows the text, or -1. */
	public static int pos(View v, String text) {
		ListAdapter adapter = lv(v).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (all(adapter.getView(i, null, lv(v))).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	public static String screen(Activity a) {
		return all(a.getWindow().getDecorView());
	}

	/** The texts a view shows, in order, each followed by a space. */
	public static String all(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += all(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}
}
