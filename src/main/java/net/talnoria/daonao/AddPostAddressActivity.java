/*
 * Form for creating or editing a sender address. It checks that name, phone and address are
 * filled, then posts them with the login token to the add or edit endpoint and closes on success.
 * The isedit extra chooses edit mode; in that mode the fields are prefilled from the intent, and
 * the intent also supplies the id sent with the edit. The activity is itself the click listener
 * for the submit button, while the back button has its own listener.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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

import net.talnoria.daona.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPostAddressActivity extends Activity implements OnClickListener {
	Button addButton;
	EditText nameEditText;
	EditText phoneEditText;
	EditText addressEditText;
	/**
	 * Held as a string because it only goes into the string request map; it is set only in edit
	 * mode.
	 */
	String id;
	boolean isedit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_add_post_address);
		addButton = (Button) findViewById(R.id.address_add);
		nameEditText = (EditText) findViewById(R.id.address_name);
		phoneEditText = (EditText) findViewById(R.id.address_phone);
		addressEditText = (EditText) findViewById(R.id.address_address);
		addButton.setOnClickListener(this);
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});
		TextView text = (TextView) findViewById(R.id.top_title);
		text.setText("添加寄件人");

		Intent intent = getIntent();
		isedit = intent.getBooleanExtra("isedit", false);
		if (isedit) {
			text.setText("修改寄件人");
			addButton.setText("确认修改");
			// A missing id extra becomes "0".
			id = Integer.toString(intent.getIntExtra("id", 0));
			phoneEditText.setText(intent.getStringExtra("phone"));
			nameEditText.setText(intent.getStringExtra("name"));
			addressEditText.setText(intent.getStringExtra("address"));
		}

	}

	@Override
	public void onClick(View v) {

		// Empty fields are reported one at a time, in the order name, phone, address.
		// Whitespace-only text counts as filled, because TextUtils.isEmpty checks only the length.
		if (TextUtils.isEmpty(nameEditText.getText().toString())) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
			Toast.makeText(this, "电话不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(addressEditText.getText().toString())) {
			Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
		} else {

			AQuery aQuery = ((MyApplication) getApplication()).aQuery;
			HashMap<String, String> map = new HashMap<String, String>();
			SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
			map.put("token", sp.getString("token", ""));
			map.put("name", nameEditText.getText().toString());
			map.put("phone", phoneEditText.getText().toString());
			map.put("address", addressEditText.getText().toString());
			String url;
			if (isedit) {
				map.put("id", id);
			}

			// AQuery's progress call shows this dialog while the request runs and dismisses it
			// when the request ends. The same title is used in edit mode.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle("正在添加");
			if (isedit) {
				url = "http://203.0.113.1/index.php?c=postaddress&a=edit";
			} else {
				url = "http://203.0.113.1/index.php?c=postaddress&a=add";
			}
			aQuery.progress(dialog).ajax(url, map, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {

							// Any status other than 200 shows the cannot-connect toast, and the
							// typed fields stay as they are.
							if (status.getCode() == 200) {
								try {

									int success = object.getInt("success");

									// A success of 0 keeps the form open with the server's message
									// so the user can correct it. Any other value shows the
									// message and closes the form.
									if (success == 0) {
										Toast.makeText(
												AddPostAddressActivity.this,
												object.getString("message"),
												Toast.LENGTH_SHORT).show();
									} else {

										Toast.makeText(
												AddPostAddressActivity.this,
												object.getString("message"),
												Toast.LENGTH_SHORT).show();
										AddPostAddressActivity.this.finish();

									}

								} catch (JSONException e) {
									// A reply that cannot be parsed is only logged; the form stays
									// open with no message.
									e.printStackTrace();
								}
							} else {
								Toast.makeText(AddPostAddressActivity.this,
										"服务器无法连接", Toast.LENGTH_SHORT).show();
							}

						}
					});

		}

	}

}
