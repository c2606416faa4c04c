/*
 * Lets the user edit their name and save it to the server. The field starts with the "name" passed
 * in the intent. Save checks that the field isn't empty, then posts the name with the stored
 * token. Only when the server reports success is the name written to the "user" preferences under
 * "username" and the screen closed.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.content.SharedPreferences;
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

public class ChangenameActivity extends Activity {

	EditText nameEditText;
	AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is requested and hidden before setContentView, as the window requires.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_changename);
		aQuery = ((MyApplication) getApplication()).aQuery;
		((TextView) findViewById(R.id.top_title)).setText("修改姓名");
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nameEditText = (EditText) findViewById(R.id.changename_name);
		// With no "name" extra the field starts empty.
		nameEditText.setText(getIntent().getStringExtra("name"));
		Button saveButton = (Button) findViewById(R.id.changename_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String name = nameEditText.getText().toString();
				// Only an empty string is refused; a name of spaces passes and goes to the server.
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(ChangenameActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// Declared final so the callback can write to the same preferences after the
				// reply.
				final SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("token", sp.getString("token", ""));
				map.put("name", name);
				aQuery.ajax("http://203.0.113.10/index.php?c=user&a=changename",
						map, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object, AjaxStatus status) {
								if (status.getCode() == 200) {
									try {
										// The server's message is shown for success and failure
										// alike.
										Toast.makeText(ChangenameActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
										if (object.getInt("success") != 0) {
											// The local name changes only after the server accepts
											// it, so a failed save leaves the stored name as it
											// was; commit writes to disk before finish.
											sp.edit().putString("username", name).commit();
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(ChangenameActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});
	}
}
