/*
 * Loads the list of universities from the server and lets the user pick one. The pick is posted
 * with the stored token to change the user's university. Names go into the adapter and ids into a
 * parallel list in the same order, so a tapped position maps straight to its id. On a successful
 * change the screen returns RESULT_OK to its caller and closes.
 */
package net.talnoria.daona.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversityActivity extends Activity {

	AQuery aQuery;
	/**
	 * Kept in step with adapter: index i here is the id of the name at row i.
	 */
	ArrayList<Integer> ids;
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature is requested and then hidden before setContentView, which is the
		// order the window needs.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_university);
		((TextView) findViewById(R.id.top_title)).setText("选择学校");
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		aQuery = ((MyApplication) getApplication()).aQuery;
		ids = new ArrayList<Integer>();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.university_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Valid only while ids and the adapter were filled together; the list shows
				// nothing before the reply, so no tap can arrive early.
				changeUniversity(ids.get(position));
			}
		});
		// This request sends no parameters, not even the token.
		aQuery.ajax("http://203.0.113.10/index.php?c=area&a=getuniversity",
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								// A zero success value shows the server's message and adds
								// nothing, so the list stays empty.
								if (object.getInt("success") == 0) {
									Toast.makeText(UniversityActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
									return;
								}
								JSONArray result = object.getJSONArray("result");
								for (int i = 0; i < result.length(); i++) {
									JSONObject ob = result.getJSONObject(i);
									// The id is added before its name so both lists grow together;
									// if getString throws, the id has no name, but positions up to
									// that item still match.
									ids.add(ob.getInt("id"));
									adapter.add(ob.getString("name"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(UniversityActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Sends the chosen id to the server under the key "uid" with the user's token.
	 */
	private void changeUniversity(int uid) {
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", sp.getString("token", ""));
		map.put("uid", Integer.toString(uid));
		aQuery.ajax("http://203.0.113.10/index.php?c=user&a=changeuniversity",
				map, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								// The server message is shown on every 200 reply, success or not.
								Toast.makeText(UniversityActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
								if (object.getInt("success") != 0) {
									// The result is set before finish so the caller's
									// onActivityResult sees RESULT_OK; on failure the screen stays
									// open with no result set.
									setResult(RESULT_OK);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(UniversityActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
