package net.talnoria.daonao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.talnoria.daona.ui.LoginActivity;
import net.talnoria.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** Shared test helper: the stub server, starting screens, waiting for the server's answers on the main looper. */
public class App {

	/** Starts the stub server and gives each test an empty EventBus (its subscribers and sticky events are static). */
	public static void reset() throws Exception {
		StubServer.start();
		Field field = EventBus.class.getDeclaredField("defaultInstance");
		field.setAccessible(true);
		field.set(null, null);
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
}
