/*
 * Screen for adding or editing a delivery address. onCreate wires the form, subscribes to sticky
 * EventBus events and, in edit mode, fills the fields from intent extras. The city is picked in
 * CityActivity and comes back as a City event that sets the city field. onClick checks the form
 * and posts it, with the stored token, to the add or edit endpoint. The screen closes only when
 * the server reports success. onDestroy ends the EventBus subscription.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.City;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeliveryAddressActivity extends Activity implements
		View.OnClickListener {
	AQuery aQuery;
	City city;
	EditText nameEditText;
	EditText phoneEditText;
	EditText addressText;
	Button addButton;
	/**
	 * Read once from the "isedit" extra; it chooses the title and button text, whether "id" is
	 * sent, and which endpoint is used.
	 */
	Boolean isEdit;
	TextView cityTextView;
	/**
	 * String form of the "id" extra, set only in edit mode; a missing extra gives "0".
	 */
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		setContentView(R.layout.activity_add_delivery_address);
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("添加收件人");
		aQuery = ((MyApplication) getApplication()).aQuery;
		addButton = (Button) findViewById(R.id.address_add);
		nameEditText = (EditText) findViewById(R.id.address_name);
		phoneEditText = (EditText) findViewById(R.id.address_phone);
		addressText = (EditText) findViewById(R.id.address_address);
		addButton.setOnClickListener(this);
		cityTextView = (TextView) findViewById(R.id.address_go_city);
		cityTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started without asking for a result; the chosen city arrives later through
				// onEventMainThread.
				Intent intent = new Intent(AddDeliveryAddressActivity.this,
						CityActivity.class);
				AddDeliveryAddressActivity.this.startActivity(intent);
			}
		});
		// Registering sticky delivers the last posted City at once. The edit branch runs after
		// this, so a city from the intent replaces any earlier sticky one.
		EventBus.getDefault().registerSticky(this);
		Intent intent = getIntent();
		isEdit = intent.getBooleanExtra("isedit", false);
		if (isEdit) {
			title.setText("编辑收件人");
			addButton.setText("提交编辑");
			String name = intent.getStringExtra("name");
			nameEditText.setText(name);
			String phone = intent.getStringExtra("phone");
			phoneEditText.setText(phone);
			String address = intent.getStringExtra("address");
			addressText.setText(address);
			id = Integer.toString(intent.getIntExtra("id", 0));
			int cityid = intent.getIntExtra("cityid", 0);
			String cityname = intent.getStringExtra("cityname");
			cityTextView.setText(cityname);
			city = new City(cityid, cityname);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_delivery_address, menu);
		return true;
	}

	/**
	 * Called by EventBus on the main thread, so the TextView can be updated directly; it also
	 * fills the city that onClick requires.
	 */
	public void onEventMainThread(City event) {
		city = event;
		cityTextView.setText(event.name);
	}

	@Override
	public void onClick(View v) {
		// Checks run in order and only the first problem is shown. For example, if both name and
		// phone are empty, only the name toast appears.
		if (TextUtils.isEmpty(nameEditText.getText().toString())) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
			Toast.makeText(this, "电话不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(addressText.getText().toString())) {
			Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
		} else if (this.city == null) {
			Toast.makeText(this, "城市不能为空", Toast.LENGTH_SHORT).show();
		} else {
			AQuery aq = ((MyApplication) getApplication()).aQuery;
			HashMap<String, String> params = new HashMap<String, String>();
			SharedPreferences userSharedPreferences = getSharedPreferences(
					"user", MODE_PRIVATE);
			// With no saved token, an empty string is still sent.
			String token = userSharedPreferences.getString("token", "");
			params.put("token", token);
			params.put("name", nameEditText.getText().toString());
			params.put("phone", phoneEditText.getText().toString());
			params.put("address", addressText.getText().toString());
			params.put("cityid", Integer.toString(this.city.id));
			if (isEdit) {
				params.put("id", id);
			}
			ProgressDialog progressDialog = new ProgressDialog(
					AddDeliveryAddressActivity.this);
			progressDialog.setTitle("正在添加");
			String url;
			if (isEdit) {
				url = "http://203.0.113.10/index.php?c=deliveryaddress&a=edit";
			} else {
				url = "http://203.0.113.10/index.php?c=deliveryaddress&a=add";
			}
			// AQuery shows the progress dialog while the request runs and dismisses it when the
			// callback fires.
			aq.progress(progressDialog).ajax(url, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Any status other than 200 shows only the connection-error toast and
							// keeps the form open.
							if (status.getCode() == 200) {
								try {
									// A reply without "success" or "message" throws JSONException;
									// the catch only logs it, so the user sees nothing.
									int success = json.getInt("success");
									// A success value of 0 keeps the form open for correction; any
									// other value closes it after showing the message.
									if (success == 0) {
										Toast.makeText(
												AddDeliveryAddressActivity.this,
												json.getString("message"),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												AddDeliveryAddressActivity.this,
												json.getString("message"),
												Toast.LENGTH_SHORT).show();
										AddDeliveryAddressActivity.this.finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(AddDeliveryAddressActivity.this,
										"服务器无法连接", Toast.LENGTH_SHORT).show();
							}
						}
					});

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops City events from reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
	}

}
