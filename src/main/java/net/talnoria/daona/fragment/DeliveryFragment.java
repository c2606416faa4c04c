/*
 * Shows the user's delivery messages in a pull-to-refresh list and lets the user delete several of
 * them at once. refresh() posts the stored token and page 1 to the server and replaces the whole
 * list with the result. A DeliveryDelete event from the bus switches delete mode on or off. That
 * event shows a checkbox on each row and the delete button, and it turns off pulling.
 * deleteChecked() sends the checked ids as one comma-joined string, then reloads the list after
 * the server reports success.
 */
package net.talnoria.daona.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.talnoria.daona.DeliveryDetailActivity;
import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.Delivery;
import net.talnoria.daona.model.DeliveryDelete;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Returns a new fragment on every call, so each page starts with an empty selection and delete
	 * mode off.
	 */
	public static DeliveryFragment getInstance() {
		return new DeliveryFragment();
	}

	/**
	 * Caches one row's views in the row's tag, so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		TextView messageTextView;
		TextView timeTextView;
		CheckBox checkBox;
	}

	PullToRefreshListView listView;
	Button deleteButton;
	ArrayList<Delivery> list;
	ArrayAdapter<Delivery> adapter;
	AQuery aQuery;
	/**
	 * When true, rows show their checkboxes and pull-to-refresh is off; only onEventMainThread
	 * flips it.
	 */
	boolean isdeleting = false;
	/**
	 * Ids of the rows the user has checked, kept by Delivery id rather than position, so a check
	 * stays with its item when rows are recycled or the list reloads.
	 */
	HashSet<Integer> checkedIds = new HashSet<Integer>();
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ArrayList<Delivery>();
		// Takes the shared AQuery from the application, which needs the host activity to run
		// MyApplication.
		aQuery = ((MyApplication) getActivity().getApplication()).aQuery;
		// The adapter is built on the same ArrayList the callbacks fill, so clearing and adding to
		// list followed by notifyDataSetChanged is enough to redraw.
		adapter = new ArrayAdapter<Delivery>(getActivity(), R.layout.deliveryitemcell, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.deliveryitemcell, null);
					viewHolder = new ViewHolder();
					viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.delivery_item_message);
					viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.delivery_item_time);
					viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.is_delete);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				final Delivery delivery = list.get(position);
				viewHolder.messageTextView.setText(delivery.message);
				// createtime is a string of Unix seconds; shorter than 10 characters is taken as
				// not set and shown as a placeholder text.
				if (delivery.createtime.length() < 10) {
					viewHolder.timeTextView.setText("未知时间");
				} else {
					// Appending "000" turns seconds into milliseconds without arithmetic; for
					// example "1400000000" becomes 1400000000000, which the pattern then formats
					// as date and minutes.
					viewHolder.timeTextView.setText(simpleDateFormat.format(Long.parseLong(delivery.createtime + "000")));
				}
				viewHolder.checkBox.setVisibility(isdeleting ? View.VISIBLE : View.GONE);
				// setChecked below only restores the state from checkedIds, and clearing any
				// checked-change listener first keeps it from acting on that restore.
				viewHolder.checkBox.setOnCheckedChangeListener(null);
				viewHolder.checkBox.setChecked(checkedIds.contains(delivery.id));
				// The click listener is set again on every bind so it captures this row's
				// delivery, not the one the recycled view last showed.
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							checkedIds.add(delivery.id);
						} else {
							checkedIds.remove(delivery.id);
						}
					}
				});
				return convertView;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 不用粘性事件：新建的页面不继承上一次的删除状态
		EventBus.getDefault().register(this);
		// Registered here and unregistered in onDestroyView, so delete-mode events reach the
		// fragment only while its views exist.
		View view = inflater.inflate(R.layout.fragment_delivery, container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.delivery_list);
		listView.setOnItemClickListener(this);
		// Only pulling down from the top is allowed, since refresh() always loads page 1.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});
		listView.setAdapter(adapter);
		deleteButton = (Button) view.findViewById(R.id.delivery_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteChecked();
			}
		});
		// Loads the list each time the view is created.
		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onCreateView; a second register without this would throw
		// from EventBus.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the pull-to-refresh header
		Delivery delivery = list.get(position - 1);
		// Only the text and time go to the detail screen; the id is not passed.
		Intent intent = new Intent(getActivity(), DeliveryDetailActivity.class);
		intent.putExtra("message", delivery.message);
		intent.putExtra("createtime", delivery.createtime);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_right, R.anim.static_anim);
	}

	/**
	 * Called by EventBus on the main thread for each DeliveryDelete event, so it can touch views
	 * directly; each event flips the mode and drops any earlier selection.
	 */
	public void onEventMainThread(DeliveryDelete event) {
		isdeleting = !isdeleting;
		checkedIds.clear();
		// Pulling is disabled while deleting, so a reload can't run under the checkboxes.
		listView.setMode(isdeleting ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
		deleteButton.setVisibility(isdeleting ? View.VISIBLE : View.GONE);
		// Redraws every visible row so the checkboxes appear or hide at once.
		adapter.notifyDataSetChanged();
	}

	private void deleteChecked() {
		// With nothing checked no request is sent and only a toast is shown.
		if (checkedIds.isEmpty()) {
			Toast.makeText(getActivity(), "选择为空", Toast.LENGTH_SHORT).show();
			return;
		}
		String idList = "";
		// Builds a string that starts with a comma, e.g. ids {3, 7} give ",3,7"; the order follows
		// HashSet iteration, so it is not the list order.
		for (Integer id : checkedIds) {
			idList = idList + "," + id;
		}
		SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		HashMap<String, String> map = new HashMap<String, String>();
		// An empty token is sent when the user has none stored; the server decides what that
		// means.
		map.put("token", sp.getString("token", ""));
		// drop the leading comma
		map.put("id", idList.substring(1));
		aQuery.ajax("http://203.0.113.10/index.php?c=delivery&a=delete",
				map, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						// Any status other than 200, including network failure, gets the generic
						// connection toast.
						if (status.getCode() == 200) {
							try {
								// The server's message is shown whether the delete succeeded or
								// not.
								Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
								if (object.getInt("success") != 0) {
									// The selection is cleared only on success; delete mode stays
									// on until the next DeliveryDelete event.
									checkedIds.clear();
									DeliveryFragment.this.refresh();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getActivity(), "服务器无法连接", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Always asks for page 1 and replaces the list, so there is no paging here.
	 */
	public void refresh() {
		HashMap<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		map.put("page", "1");
		map.put("token", sp.getString("token", ""));
		aQuery.ajax("http://203.0.113.10/index.php?c=delivery&a=getlist",
				map, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								if (object.getInt("success") != 0) {
									// Cleared only after a successful reply, so a failed reload
									// keeps the old rows on screen.
									list.clear();
									JSONArray resultArray = object.getJSONArray("result");
									for (int i = 0; i < resultArray.length(); i++) {
										JSONObject ob = resultArray.getJSONObject(i);
										list.add(new Delivery(ob.getInt("id"),
												ob.getString("message"), ob.getString("createtime")));
									}
									// Rows are rebuilt from the server data, but checkedIds is
									// left as is, so checked ids that still exist stay ticked.
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getActivity(), "服务器无法连接", Toast.LENGTH_SHORT).show();
						}
						// Runs on every path, including the JSONException one, because the catch
						// sits inside the status branch; without it the pull spinner would not
						// stop.
						listView.onRefreshComplete();
					}
				});
	}
}
