/*
 * Takes a phone number and asks the server to start password recovery for it. The number is only
 * checked for being empty before it is posted; the server's reply message is always shown. The
 * screen closes when the server reports success.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class GetBackActivity extends Activity {

	EditText phoneEditText;
	AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is requested and hidden before setContentView, as the window requires.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_get_back);
		aQuery = ((MyApplication) getApplication()).aQuery;
		((TextView) findViewById(R.id.top_title)).setText("找回密码");
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phoneEditText = (EditText) findViewById(R.id.getback_phone);
		Button submitButton = (Button) findViewById(R.id.getback_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = phoneEditText.getText().toString();
				// Only emptiness is checked; the number's format is left to the server.
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(GetBackActivity.this, "手机号码不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				// The phone is the only parameter; no token is sent, since the user may not be
				// logged in.
				params.put("phone", phone);
				aQuery.ajax("http://203.0.113.10/index.php?c=user&a=getback",
						params, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object,
									AjaxStatus status) {
								if (status.getCode() == 200) {
									try {
										Toast.makeText(GetBackActivity.this,
												object.getString("message"),
												Toast.LENGTH_SHORT).show();
										// On failure the screen stays open so the user can correct
										// the number and try again.
										if (object.getInt("success") != 0) {
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									// Shown for any non-200 status, including a dropped
									// connection.
									Toast.makeText(GetBackActivity.this,
											"服务器无法连接", Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});
	}
}
