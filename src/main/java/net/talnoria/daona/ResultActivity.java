/*
 * Shows the tracking records for one parcel. It reads the carrier code, number, name and logo name
 * from the launching intent and requests the records from a remote tracking API through the
 * application's shared AQuery instance. It then fills a list of time and message rows. On a reply
 * with HTTP 200 and errCode 0, the records are appended to the list behind the adapter. Unless the
 * intent carries isrecond=true, the query is also saved as a new row in the local history table.
 * Other replies end with a short toast.
 */
package net.talnoria.daona;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.db.MyDBHelper;
import net.talnoria.daona.model.ResultMessage;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends Activity{
	ListView resultListView;

	/**
	 * Backing store of the adapter; only the ajax callback adds to it, and notifyDataSetChanged
	 * then redraws the ListView.
	 */
	ArrayList<ResultMessage> list;
	ArrayAdapter<ResultMessage> adapter;
	AQuery aQuery;
	ImageView imageView;
	TextView textView;
	/**
	 * Kept as a field so the asynchronous callback can still read the isrecond extra after
	 * onCreate has returned.
	 */
	Intent intent;
	/**
	 * Opened and closed inside the callback for each history insert; null until the first
	 * successful query.
	 */
	SQLiteDatabase db;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView or Android throws; the action bar is then
		// hidden and the layout's own top bar, with title and back button, is used.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    getActionBar().hide();
		setContentView(R.layout.activity_result);
		((TextView)findViewById(R.id.top_title)).setText("查询结果");
		ImageButton imageButton= (ImageButton)findViewById(R.id.top_back_home);
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so this closing uses the given exit animations instead
				// of the defaults.
				overridePendingTransition(R.anim.static_anim, R.anim.slide_left);
			}
		});	
		
		imageView=(ImageView)findViewById(R.id.result_image);
		textView=(TextView)findViewById(R.id.result_name);
		resultListView=(ListView)findViewById(R.id.result);
		aQuery=((MyApplication)getApplication()).aQuery;
		// Handed to AQuery.progress below, which shows the dialog while the request runs and
		// dismisses it when the reply arrives.
		ProgressDialog progressDialog=new ProgressDialog(this);
		progressDialog.setTitle("正在查询");
		intent=getIntent();
		// Read into final locals so the anonymous callback can capture them; a missing extra
		// yields null.
		final String codeString=intent.getStringExtra("company");
		final String noString=intent.getStringExtra("no");
		final String nameString=intent.getStringExtra("name");	
		final String imageString=intent.getStringExtra("image");
		textView.setText(nameString+"   "+noString);
		
		list=new ArrayList<ResultMessage>();
		adapter=new ArrayAdapter<ResultMessage>(this, R.layout.resultitemcell, list){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=convertView;
				ViewHolder viewHolder;
				// A recycled row already carries its ViewHolder in its tag, so findViewById runs
				// only when a new row is inflated.
				if(view==null){
					view=LayoutInflater.from(ResultActivity.this).inflate(R.layout.resultitemcell, null);
					viewHolder=new ViewHolder();
					viewHolder.timeTextView=(TextView)view.findViewById(R.id.result_time);
					viewHolder.messageTextView=(TextView)view.findViewById(R.id.result_message);
					view.setTag(viewHolder);
				}
				else {
					viewHolder=(ViewHolder)view.getTag();
				}
				ResultMessage resultMessage=list.get(position);
				viewHolder.timeTextView.setText(resultMessage.time);
				viewHolder.messageTextView.setText(resultMessage.message);
				return view;
			}
		};
		
		resultListView.setAdapter(adapter);
		
		// The logo is fetched only when an image name was passed; round=500 gives a corner radius
		// of 500 pixels, which turns any image up to 1000 pixels wide into a circle, and both
		// caches avoid refetching.
		if (!TextUtils.isEmpty(imageString)) {
			ImageOptions options=new ImageOptions();
			options.round=500;
			options.memCache=true;
			options.fileCache=true;
			aQuery.id(imageView).image("http://203.0.113.10/images/"+imageString, options);
		}
		
		// Only the number is escaped with Uri.encode, while the carrier code is inserted as is;
		// for example nu "12 34" is sent as nu=12%2034.
		String requestURL="http://api.ickd.cn/?id=YOUR_APP_ID&secret=YOUR_APP_SECRET"+"&com="+codeString+"&nu="+Uri.encode(noString)+"&encode=utf8";
		aQuery.progress(progressDialog).ajax(requestURL, JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				Log.i("tasg", String.valueOf(object));
				// Any status other than 200, including a failed connection, leads to the
				// no-connection toast and leaves the list empty.
				if(status.getCode()==200){
					try {
						// A missing errCode or data key throws JSONException, which is only
						// printed, so nothing is shown or saved.
						int errCode=object.getInt("errCode");
						Log.i("TAG", Integer.toString(errCode));
						if(errCode==0){
							JSONArray jsonArray=object.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object2=jsonArray.getJSONObject(i);
								// Each entry must carry time and context; a missing key throws and
								// stops the loop at that entry.
								ResultMessage resultMessage=new ResultMessage(object2.getString("time"),object2.getString("context"));
								list.add(resultMessage);
							}
							adapter.notifyDataSetChanged();
							// When the extra is absent or false, every successful query inserts a
							// new row, even for a number already stored; no duplicate check is
							// made.
							if (!intent.getBooleanExtra("isrecond", false)) {
								// Version 1 matches MyDBHelper's VERSION; on first use, opening
								// the database runs onCreate and builds the history table.
								MyDBHelper dbHelper=new MyDBHelper(ResultActivity.this, "app.db", null, 1);
								db=dbHelper.getWritableDatabase();
								ContentValues values=new ContentValues();
								values.put("companyname", nameString);
								values.put("companycode", codeString);
								values.put("companyno", noString);
								values.put("companyimage",imageString);
								// Stores local time as text in year-month-day hour:minute:second
								// form, which sorts in time order as a plain string.
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String date =dateFormat.format(new Date());
								values.put("time", date);
								// The message column is left null for these rows.
								db.insert("history", null, values);
								db.close();
							}
						}
						else {
							Toast.makeText(ResultActivity.this,object.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					Toast.makeText(ResultActivity.this, "网路无连接", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	/**
	 * Holds a row's two TextViews so getView can rebind recycled rows without searching the view
	 * tree.
	 */
	public static class ViewHolder{
		TextView messageTextView;
		TextView timeTextView;
	}
	
	
}
