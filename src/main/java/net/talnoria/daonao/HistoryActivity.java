/*
 * Reads saved tracking queries from the "history" table of the local database and shows them
 * newest id first. The rows are read into memory once in onCreate and the database is closed
 * before the list is drawn. Tapping a row opens ResultActivity with that row's company and
 * tracking number, marked so the query is not saved again.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.talnoria.daona.ResultActivity;
import net.talnoria.daona.db.MyDBHelper;
import net.talnoria.daona.model.History;

public class HistoryActivity extends Activity {

	ArrayList<History> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is requested and hidden before setContentView, as the window requires.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_history);
		((TextView) findViewById(R.id.top_title)).setText("查询历史");
		ImageButton backButton = (ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list = new ArrayList<History>();
		// Opens app.db at schema version 1 through MyDBHelper, which owns creating the table.
		SQLiteDatabase db = new MyDBHelper(this, "app.db", null, 1).getReadableDatabase();
		// Sorting by _id descending puts the highest _id, the last inserted row, first.
		Cursor cursor = db.query("history", null, null, null, null, null, "_id desc");
		while (cursor.moveToNext()) {
			// getColumnIndex gives -1 for a missing column, so each named column must exist in the
			// table.
			list.add(new History(cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("time")),
					cursor.getString(cursor.getColumnIndex("companyname")),
					cursor.getString(cursor.getColumnIndex("companyno")),
					cursor.getString(cursor.getColumnIndex("companyimage")),
					cursor.getString(cursor.getColumnIndex("companycode"))));
		}
		// Both are closed right after reading; the adapter uses only the in-memory list.
		cursor.close();
		db.close();

		ListView listView = (ListView) findViewById(R.id.history_list);
		listView.setAdapter(new ArrayAdapter<History>(this, R.layout.historyitemcell, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// No holder here, so each bind looks the two TextViews up again.
				if (convertView == null) {
					convertView = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.historyitemcell, null);
				}
				History history = list.get(position);
				((TextView) convertView.findViewById(R.id.history_item_title)).setText(history.companyname + "   " + history.companyno);
				((TextView) convertView.findViewById(R.id.history_item_time)).setText(history.time);
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This is a plain ListView with no header, so position maps straight to the list
				// index.
				History history = list.get(position);
				Intent intent = new Intent(HistoryActivity.this, ResultActivity.class);
				// The history row's company code goes in under the key "company", the key
				// ResultActivity is given here.
				intent.putExtra("company", history.companycode);
				intent.putExtra("no", history.companyno);
				intent.putExtra("name", history.companyname);
				intent.putExtra("image", history.companyimage);
				// 已有记录，不再保存
				intent.putExtra("isrecond", true);
				startActivity(intent);
			}
		});
	}
}
