/*
 * Collects feedback text, checks it locally and posts it with the saved login token through the
 * application's shared AQuery instance, showing the server's message as a toast. Only a response
 * whose success field is nonzero closes the screen. Failed checks, a zero success value and a
 * non-200 status all leave the form open for another try.
 */
package net.talnoria.daona;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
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

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daonao.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends Activity {

	Button addAdvice;

	AQuery aQuery;

	EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_advice);
		// This relies on the application object having its aQuery field set before the activity
		// starts.
		aQuery = ((MyApplication) getApplication()).aQuery;
		TextView title_textView = (TextView) findViewById(R.id.top_title);
		title_textView.setText("意见反馈");
		ImageButton back_imageButton = (ImageButton) findViewById(R.id.top_back_home);
		editText = (EditText) findViewById(R.id.advice_editview);

		addAdvice = (Button) findViewById(R.id.advice_submit);
		addAdvice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				// Empty text and text under five characters each get their own toast and send
				// nothing, so "abcd" (length 4) is rejected while "abcde" is posted.
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(AdviceActivity.this, "内容不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (content.length() < 5) {
					Toast.makeText(AdviceActivity.this, "内容太短了，请多写些吧",
							Toast.LENGTH_SHORT).show();
				} else {
					HashMap<String, String> params = new HashMap<String, String>();
					SharedPreferences sp = getSharedPreferences("user",
							MODE_PRIVATE);
					params.put("content", content);
					// The token is read from the private "user" preferences, so feedback goes out
					// with whatever token was last saved there.
					params.put("token", sp.getString("token", ""));
					aQuery.ajax("http://203.0.113.1/index.php?c=advice&a=add", params, JSONObject.class,
							new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url,
										JSONObject object, AjaxStatus status) {
									// Any status other than 200 counts as the server being
									// unreachable and only shows that toast.
									if (status.getCode() == 200) {
										// 请求成功
										try {
											int success = object
													.getInt("success");
											// Both branches show the server's message, but a zero
											// keeps the typed text on screen so it can be edited
											// and sent again.
											if (success == 0) {
												Toast.makeText(
														AdviceActivity.this,
														object.getString("message"),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														AdviceActivity.this,
														object.getString("message"),
														Toast.LENGTH_SHORT)
														.show();
												finish();
												overridePendingTransition(
														R.anim.static_anim,
														R.anim.slide_left);
											}
										} catch (JSONException e) {
											// If success or message is missing, only the stack
											// trace is printed; no toast appears and the screen
											// stays open.
											e.printStackTrace();
										}
									} else {
										// 网络请求失败
										Toast.makeText(AdviceActivity.this,
												"服务器无法连接", Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
				
				}
				
			}
		});

		back_imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.static_anim,
						R.anim.slide_left);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.advice, menu);
		return true;
	}

}
