/*
 * Fetches the list of delivery companies from the server, shows each with its logo and name, and
 * hands the tapped company back as a sticky EventBus event before closing. The list starts empty
 * and is bound to the adapter at once. The AJAX callback fills it and then notifies the adapter.
 * The image options object is static, so every instance shares it and each onCreate sets it again.
 */
package net.talnoria.daona;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.Company;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyActivity extends Activity {
	private static ImageOptions imageOptions = new ImageOptions();

	AQuery aQuery;

	ListView listView;

	ArrayList<Company> list;

	ArrayAdapter<Company> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_company);
		ImageButton back_imageButton = (ImageButton) findViewById(R.id.top_back_home);
		back_imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageOptions.round = 500;
		imageOptions.fileCache = true;
		imageOptions.memCache = true;
		TextView title_textView = (TextView) findViewById(R.id.top_title);
		title_textView.setText("快递公司");
		list = new ArrayList<Company>();
		aQuery = ((MyApplication) getApplication()).aQuery;
		listView = (ListView) findViewById(R.id.companylist);

		// The adapter holds the same list object that the callback appends to, so new items appear
		// after notifyDataSetChanged without rebinding.
		adapter = new ArrayAdapter<Company>(this, R.layout.companyitemcell,
				list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A row view is inflated only when none is recycled; recycled rows reuse the
				// holder stored in their tag instead of looking their child views up again.
				if (convertView == null) {
					convertView = LayoutInflater.from(CompanyActivity.this)
							.inflate(R.layout.companyitemcell, null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.company_item_image);
					holder.textView = (TextView) convertView
							.findViewById(R.id.company_item_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Company company = list.get(position);
				// Companies without an image name fall back to the launcher icon; otherwise the
				// name is appended to the server's images path and loaded with the shared rounded,
				// cached options.
				if (TextUtils.isEmpty(company.image)) {
					aQuery.id(holder.imageView).image(R.drawable.ic_launcher);
				} else {
					aQuery.id(holder.imageView).image(
							"http://203.0.113.1/images/" + company.image,
							imageOptions);
				}
				holder.textView.setText(company.name);
				return convertView;
			}
		};
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Company re = list.get(index);
				// A sticky post keeps the company available to subscribers that register later, so
				// the screen shown after this one finishes can still receive it.
				EventBus.getDefault().postSticky(re);
				finish();
				overridePendingTransition(R.anim.static_anim,
						R.anim.slide_left);
			}
		});
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle("获取快递公司");
		// The progress dialog stays up while the request runs.
		aQuery.progress(dialog).ajax(
				"http://203.0.113.1/index.php?c=area&a=getcompany",
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						Log.i("tag", String.valueOf(object));
						if (status.getCode() == 200) {
							try {
								int success = object.getInt("success");
								// With a zero success value the method returns before parsing, so
								// the list stays empty and only the server's message is shown.
								if (success == 0) {
									Toast.makeText(
											CompanyActivity.this,
											object.getString("message"),
											Toast.LENGTH_SHORT).show();
									return;
								}
								JSONArray result_array = object
										.getJSONArray("result");
								for (int i = 0; i < result_array.length(); i++) {
									JSONObject tObject = result_array
											.getJSONObject(i);
									// A missing id, name, code or image key throws and ends the
									// loop; items added before it stay in the list, but the
									// adapter is not notified, so they may not show.
									Company res = new Company(tObject.getInt("id"),tObject.getString("name"),tObject.getString("code"),tObject.getString("image"));
									list.add(res);
								}
								// Without this call the ListView keeps showing the empty list it
								// was bound to.
								adapter.notifyDataSetChanged();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(CompanyActivity.this, "网络无法连接到服务器",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	public static class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

}
