/*
 * Shows one delivery record fetched from the server and lets the user delete it or open it for
 * editing. Each of the record-id extra, the AQuery instance held by MyApplication and the login
 * token in the "user" preferences feeds the requests. Loading happens in onResume rather than
 * onCreate, so returning from AddPostActivity after an edit reloads the fields. A confirmed delete
 * posts a DeletePost event on EventBus and closes the screen. Both server calls expect JSON whose
 * "success" value is 0 for a refusal carrying "message"; any other value counts as success.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.DeletePost;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends Activity {

	TextView daaddressTextView;
	TextView danameTextView;
	TextView panamTextView;
    TextView weightTextView;
	TextView companyTextView;
	TextView priceTextView;
	Button buttomButton;
	Button deleteButton;
	Button editButton;
	AQuery aQuery;
	int id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, otherwise Android throws;
		// the action bar is then hidden because the layout supplies its own top bar.
		this.getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		setContentView(R.layout.activity_post_detail);
		ImageButton backButton = (ImageButton)findViewById(R.id.top_back_home);
		buttomButton = (Button)findViewById(R.id.buttom_post_message);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleTextView = (TextView)findViewById(R.id.top_title);
		titleTextView.setText("待寄快递");
		aQuery = ((MyApplication)getApplication()).aQuery;
		daaddressTextView = (TextView)findViewById(R.id.post_deliveryaddress);
		danameTextView = (TextView)findViewById(R.id.post_deliveryname);
		panamTextView = (TextView)findViewById(R.id.post_postaddress);
		weightTextView = (TextView)findViewById(R.id.post_weight);
		companyTextView = (TextView)findViewById(R.id.post_company);
		priceTextView = (TextView)findViewById(R.id.post_price);
		deleteButton = (Button)findViewById(R.id.post_delete);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder diaBuilder = new AlertDialog.Builder(PostDetailActivity.this);
				AlertDialog dialog = diaBuilder.create();
				// Not cancelable, so only the two buttons below can close the confirmation.
				dialog.setCancelable(false);
				dialog.setTitle("删除投递记录");
				dialog.setMessage("确认删除吗");
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A missing token falls back to an empty string, and the id is sent as its
						// decimal text.
						SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("token", sp.getString("token", ""));
						map.put("id", Integer.toString(id));
						
						aQuery.ajax("http://203.0.113.1/index.php?c=post&a=delete", map, JSONObject.class, new AjaxCallback<JSONObject>(){
							public void callback(String url,JSONObject object,AjaxStatus status){
								// Only HTTP 200 counts as reaching the server; any other status
								// code, including a failed connection, ends in the "cannot
								// connect" toast.
								if(status.getCode() == 200){
									try {
										Log.i("TAG", object.toString());
										int success = object.getInt("success");
										if(success == 0){
											Toast.makeText(PostDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
											
										}else {
											Toast.makeText(PostDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
											//记录已删除，回到上一页面
											EventBus.getDefault().post(new DeletePost());
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									Toast.makeText(PostDetailActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
				dialog.show();
			}
		});
		editButton = (Button)findViewById(R.id.post_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PostDetailActivity.this, AddPostActivity.class);
				// AddPostActivity receives the edit flag plus the same id, so it can load this
				// record instead of creating a new one.
				intent.putExtra("isedit", true);
				intent.putExtra("id", id);
				startActivity(intent);
			}
		});
		// The click listeners above read the field only when clicked, so assigning it last is
		// enough; without the extra the id is 0.
		id = getIntent().getIntExtra("id", 0);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", sp.getString("token", ""));
		// The server expects the key "pid" here, while delete sends "id"; both carry the same
		// intent extra.
		map.put("pid", Integer.toString(this.getIntent().getIntExtra("id", 0)));
		
		// Not cancelable, so it blocks the screen until the callback dismisses it.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle("正在加载");
		dialog.setCancelable(false);
		dialog.show();
		
		aQuery.ajax("http://203.0.113.1/index.php?c=post&a=get", map, JSONObject.class, new AjaxCallback<JSONObject>(){
			public void callback(String url,JSONObject object,AjaxStatus status){
				if(status.getCode() == 200){
					try {
						Log.i("TAG", object.toString());
						int success = object.getInt("success");
						if(success == 0){
							Toast.makeText(PostDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							
						}else {
							JSONObject obj = object.getJSONObject("result");
							// Name and phone are joined by a hyphen; for example "Ann" and "555"
							// display as "Ann-555".
							danameTextView.setText(obj.getString("daname") + "-" + obj.getString("daphone"));
							daaddressTextView.setText(obj.getString("cityname") + " " + obj.getString("daaddress"));
							panamTextView.setText(obj.getString("paname") + "-" + obj.getString("paphone"));
							// The unit is appended to the raw server text, so a weight of "2"
							// becomes "2千克".
							weightTextView.setText(obj.getString("weight") + "千克");
							priceTextView.setText(obj.getString("price")+"元");
							companyTextView.setText(obj.getString("cname"));
							int status1 = obj.getInt("status");
							// Only status 1 changes the bottom button's text; every other status
							// keeps the text from the layout.
							if(status1 == 1){
								buttomButton.setText("待揽收");
							}
							dialog.dismiss();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(PostDetailActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
	}
}
