/*
 * Signs a user in with a phone number and password. Once both fields are non-empty, AQuery POSTs
 * them to the login endpoint while showing a progress dialog. A nonzero success flag stores the
 * returned id, name, token, phone and image in the "user" SharedPreferences, then opens
 * MainActivity and finishes every activity in ActivityList. Empty fields, server refusals and
 * non-200 responses are shown as toasts. The activity adds itself to ActivityList in onCreate and
 * removes itself in onDestroy.
 */
package net.talnoria.daona.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import net.talnoria.daona.app.ActivityList;
import net.talnoria.daona.app.MyApplication;
import net.talnoria.daonao.GetBackActivity;
import net.talnoria.daonao.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {

	Button gotoregButton;
	EditText loginNameEditText, passwordEditText;
	Button fogetpasswordButton;
	AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this feature request before setContentView and throws once content has
		// been added. Requesting the feature also means getActionBar below returns a bar that can
		// be hidden.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// Registering here lets a successful login close this screen together with the other
		// listed activities.
		ActivityList.list.add(this);
		getActionBar().hide();
		setContentView(R.layout.activity_login);

		// 设置页面顶部导航栏

		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		loginNameEditText = (EditText) findViewById(R.id.login_phone);
		passwordEditText = (EditText) findViewById(R.id.login_password);
		fogetpasswordButton = (Button) findViewById(R.id.login_forget_password);
		fogetpasswordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, GetBackActivity.class);
				startActivity(intent);
			}
		});
		TextView topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText("登录");

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();

			}
		});

		Button loginButton = (Button) findViewById(R.id.login);

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone field is checked before the password, so with both empty only the
				// phone toast appears and no request is sent.
				if (!TextUtils.isEmpty(loginNameEditText.getText().toString())) {
					if (!TextUtils
							.isEmpty(passwordEditText.getText().toString())) {

						AQuery aq = ((MyApplication) getApplication()).aQuery;

						// The dialog is handed to progress() below, so AQuery shows it while the
						// request runs and dismisses it when the response arrives.
						ProgressDialog dialog = new ProgressDialog(
								LoginActivity.this);
						dialog.setTitle("登录中");

						String phone = loginNameEditText.getText().toString();
						String password = passwordEditText.getText().toString();

						// Passing a parameter map to ajax makes AQuery send phone and password as
						// a POST form.
						Map<String, String> params = new HashMap<String, String>();
						params.put("phone", phone);
						params.put("password", password);

						aq.progress(dialog)
								.ajax("http://203.0.113.10/index.php?c=user&a=login",
										params, JSONObject.class,
										new AjaxCallback<JSONObject>() {

											@Override
											public void callback(String url,
													JSONObject json,
													AjaxStatus status) {
												// Any other HTTP code, a failed connection included,
												// ends in the cannot-connect toast without the body
												// being read.
												if (status.getCode() == 200) {
													try {
														int success = json
																.getInt("success");
														// A success value of 0 means the server refused the
														// login, and its message is shown. Any other value,
														// such as 1, is treated as a successful login.
														if (success == 0) {
															Toast.makeText(
																	LoginActivity.this,
																	json.getString("message"),
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															JSONObject result = json
																	.getJSONObject("result");
															// Each value is committed as soon as it is read. If
															// a later key such as image is missing, the id,
															// name, token and phone stay stored but navigation
															// never happens.
															SharedPreferences sp = getSharedPreferences(
																	"user",
																	MODE_PRIVATE);
															int id = result
																	.getInt("id");
															sp.edit()
																	.putInt("userid",
																			id)
																	.commit();
															String name = result
																	.getString("name");
															sp.edit()
																	.putString(
																			"username",
																			name)
																	.commit();
															String token = result
																	.getString("token");
															sp.edit()
																	.putString(
																			"token",
																			token)
																	.commit();
															// This phone is the one the server returned, which
															// can differ from the text typed into the field.
															String phone = result
																	.getString("phone");
															sp.edit()
																	.putString(
																			"phone",
																			phone)
																	.commit();
															String imageString = result
																	.getString("image");
															sp.edit()
																	.putString(
																			"image",
																			imageString)
																	.commit();
															Intent intent = new Intent(
																	LoginActivity.this,
																	MainActivity.class);
															startActivity(intent);
															// finish() only schedules destruction, so each
															// onDestroy removal runs after this loop and the
															// list is not changed during iteration. This
															// activity is in the list and closes too.
															for (Activity act : ActivityList.list) {
																act.finish();
															}
														}
													} catch (JSONException e) {
														// Missing or malformed JSON is only logged, and the
														// user stays on this screen with no message.
														e.printStackTrace();
													}

												} else {
													Toast.makeText(
															LoginActivity.this,
															"服务器无法连接",
															Toast.LENGTH_SHORT)
															.show();
												}

											}

										});

					} else {
						Toast.makeText(LoginActivity.this, "密码不能为空",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginActivity.this, "手机号码不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		// Removing the entry keeps ActivityList from holding a destroyed activity.
		ActivityList.list.remove(this);
		super.onDestroy();
	}
}
