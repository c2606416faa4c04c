/*
 * Fetches the city list from the server and shows the names. When one is tapped, its City object
 * goes onto the EventBus as a sticky event and the screen closes. City objects and names are added
 * in step, so a list position indexes both lists.
 */
package net.talnoria.daonao;

import android.app.Activity;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends Activity {

	/**
	 * Parallel to the adapter's names: row i shows list.get(i).name.
	 */
	ArrayList<City> list;
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is requested and hidden before setContentView, as the window requires.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_city);
		((TextView) findViewById(R.id.top_title)).setText("选择城市");
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list = new ArrayList<City>();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.city_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Posted as sticky so a subscriber that registers after this screen closes still
				// gets the chosen city; it stays on the bus until replaced by another City or
				// removed.
				EventBus.getDefault().postSticky(list.get(position));
				// Closes without setResult; the caller learns the choice only through the bus.
				finish();
			}
		});
		// Kept local since only this one request uses it.
		AQuery aQuery = ((MyApplication) getApplication()).aQuery;
		aQuery.ajax("http://203.0.113.10/index.php?c=area&a=getcity",
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								// A zero success shows the server message and leaves the list
								// empty.
								if (object.getInt("success") == 0) {
									Toast.makeText(CityActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
									return;
								}
								JSONArray result = object.getJSONArray("result");
								for (int i = 0; i < result.length(); i++) {
									JSONObject ob = result.getJSONObject(i);
									// The City and its name are added together; a parse error part
									// way leaves both lists the same length.
									list.add(new City(ob.getInt("id"), ob.getString("name")));
									adapter.add(ob.getString("name"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(CityActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
