/*
 * Password-change screen. It checks that the old password is filled and that the new one is filled
 * and matches its repeat, then sends the old and new passwords with the stored login token. The
 * server's success flag decides whether the screen stays open with the server's message or shows
 * the message and closes.
 */
package net.talnoria.daonao;

import android.app.Activity;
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

import net.talnoria.daona.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwActivity extends Activity {

	EditText passwordEditText;
	EditText repasswordEditText;
	EditText beforeEditText;
	Button chageButton;
	AQuery aQuery;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature must be requested before setContentView. The action bar is then hidden, so
		// only the layout's top bar is shown.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		
		setContentView(R.layout.activity_change_pw);
		aQuery = ((MyApplication) getApplication()).aQuery;
		
		ImageButton backButton = (ImageButton) this.findViewById(R.id.top_back_home);
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView titlTextView = (TextView) this.findViewById(R.id.top_title);
		titlTextView.setText("修改密码");
		
		beforeEditText=(EditText) findViewById(R.id.before_password);
		passwordEditText=(EditText) findViewById(R.id.password);
		repasswordEditText=(EditText) findViewById(R.id.repassword);
		chageButton=(Button) findViewById(R.id.change);

		chageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// The checks stop at the first failure. The repeat field needs no emptiness check,
				// because an empty repeat can never equal a non-empty new password.
				if(TextUtils.isEmpty(beforeEditText.getText().toString())){
					Toast.makeText(ChangePwActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(passwordEditText.getText().toString())){
					Toast.makeText(ChangePwActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!passwordEditText.getText().toString().equals(repasswordEditText.getText().toString())){
					Toast.makeText(ChangePwActivity.this, "请保证密码一致", Toast.LENGTH_SHORT).show();

				}else{
					
					SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
					HashMap<String, String> map = new HashMap<String, String>();
					// The repeat is only compared on the device and is not sent.
					map.put("token", sp.getString("token", ""));
					map.put("oldpassword", beforeEditText.getText().toString());
					map.put("password",passwordEditText.getText().toString());
					aQuery.ajax("http://203.0.113.1/index.php?c=user&a=changepassword",
							map, JSONObject.class,
							new AjaxCallback<JSONObject>() {

								@Override
								public void callback(String url, JSONObject object,
										AjaxStatus status) {

									// Any status other than 200 shows the cannot-connect toast and
									// keeps all three fields filled.
									if (status.getCode() == 200) {
										try {

											int success = object.getInt("success");

											// A success of 0 keeps the screen open with the
											// server's message so the user can retry.
											if (success == 0) {
												Toast.makeText(ChangePwActivity.this,
														object.getString("message"), Toast.LENGTH_SHORT)
														.show();
											} else {

												Toast.makeText(ChangePwActivity.this,
														object.getString("message"), Toast.LENGTH_SHORT)
														.show();
												ChangePwActivity.this.finish();

											}

										} catch (JSONException e) {
											// A reply that cannot be parsed is only logged; the
											// user gets no message.
											e.printStackTrace();
										}
									} else {
										Toast.makeText(ChangePwActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
									}

								}
							});
				}
				
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_pw, menu);
		// Returning true makes the inflated menu display.
		return true;
	}

}
