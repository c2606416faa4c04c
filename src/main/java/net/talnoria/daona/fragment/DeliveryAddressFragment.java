/*
 * Lists the user's delivery addresses from the server in a pull-to-refresh list and lets the user
 * edit, pick or delete them. freshlist clears the list and reloads page 1 on every resume, on
 * pull-down and after a successful delete. Each request sends the token stored in the "user"
 * shared preferences. A row tap either opens the edit screen, when AddressActivity.isEdit is set,
 * or posts the address as a sticky event and closes the host activity. Each delete event from
 * EventBus toggles a delete mode that shows checkboxes and turns the add button into a delete
 * button.
 */
package net.talnoria.daona.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.DeliveryAddress;
import net.talnoria.daona.model.delete;
import net.talnoria.daonao.AddDeliveryAddressActivity;
import net.talnoria.daonao.AddressActivity;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddressFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Shared by the adapter and both network callbacks; AQuery runs its callbacks on the main
	 * thread, so every change happens there.
	 */
	ArrayList<DeliveryAddress> list;
	ArrayAdapter<DeliveryAddress> adapter;
	PullToRefreshListView listView;
	Button addDeliveryAddresButton;
	AQuery aQuery;
	/**
	 * Flipped by each delete event; the fragment starts in normal mode.
	 */
	boolean isdeleting = false;
	Boolean isedit;
	/**
	 * Never changed, so each load asks only for page 1.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// List and adapter are built in onCreate, so they outlive view recreation; freshlist
		// refills them.
		list = new ArrayList<DeliveryAddress>();
		aQuery = ((MyApplication) getActivity().getApplication()).aQuery;

		adapter = new ArrayAdapter<DeliveryAddress>(getActivity(),
				R.layout.deliveryaddressitemcell, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				ViewHolder viewHolder;
				// The checkbox is cached here, but getView never sets its visibility; delete mode
				// changes it directly on the current child views.
				if (view == null) {
					view = LayoutInflater.from(getActivity()).inflate(
							R.layout.deliveryaddressitemcell, null);
					viewHolder = new ViewHolder();
					viewHolder.titleTextView = (TextView) view
							.findViewById(R.id.deliveryaddress_title);
					viewHolder.addressTextView = (TextView) view
							.findViewById(R.id.deliveryaddress);
					viewHolder.checkBox = (CheckBox) view
							.findViewById(R.id.is_delete);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				DeliveryAddress deliveryAddress = list.get(position);
				// For example, name "A" and phone "555" show as "A-555".
				viewHolder.titleTextView.setText(deliveryAddress.name + "-"
						+ deliveryAddress.phone);

				viewHolder.addressTextView
						.setText(deliveryAddress.provincename + " "
								+ deliveryAddress.cityname + " "
								+ deliveryAddress.address);
				return view;
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroyView, which ties delete events to the
		// view's lifetime; a sticky delete event already posted is delivered at once and toggles
		// the mode.
		EventBus.getDefault().registerSticky(this);
		View view = inflater.inflate(R.layout.fragment_delivery_address,
				container, false);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.delivery_address_list);
		listView.setOnItemClickListener(this);
		listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				freshlist();
			}
		});
		listView.setAdapter(adapter);
		addDeliveryAddresButton = (Button) view
				.findViewById(R.id.add_delivery_address);
		addDeliveryAddresButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AddDeliveryAddressActivity.class);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Indexes are shifted by one because the pull-to-refresh list puts a header at position 0;
		// tapping the first address gives position 1 and list index 0.
		if (AddressActivity.isEdit) {
			Intent intent = new Intent(getActivity(),
					AddDeliveryAddressActivity.class);
			intent.putExtra("isedit", true);
			DeliveryAddress deliveryAddress = list.get(position - 1);
			intent.putExtra("id", deliveryAddress.id);
			intent.putExtra("name", deliveryAddress.name);
			intent.putExtra("phone", deliveryAddress.phone);
			intent.putExtra("address", deliveryAddress.address);
			intent.putExtra("cityname", deliveryAddress.cityname);
			intent.putExtra("cityid", deliveryAddress.cityid);
			intent.putExtra("provincename", deliveryAddress.provincename);
			startActivity(intent);
		} else {
			// Posted as sticky, so a receiver that registers later still gets the chosen address.
			EventBus.getDefault().postSticky(list.get(position - 1));
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes additions and edits visible after returning from the
		// edit screen.
		freshlist();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(delete event) {
		isdeleting = !isdeleting;
		// getChildAt returns null past the on-screen rows, and null fails the instanceof test, so
		// only visible LinearLayout children are changed.
		final ListView refreshList = listView.getRefreshableView();
		if (isdeleting) {
			// With pull refresh disabled, the list is not reloaded while boxes are being ticked.
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			for (int i = 0; i < refreshList.getCount(); i++) {
				View view = refreshList.getChildAt(i);
				if (view instanceof LinearLayout) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.is_delete);
					cb.setVisibility(View.VISIBLE);
				}
			}
			addDeliveryAddresButton.setText("点击删除");
			// Replacing the listener switches the button's action; the else branch restores the
			// add action.
			addDeliveryAddresButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("tag", "chick");
					String idList = "";
					for (int j = 0; j < refreshList.getCount(); j++) {
						View view = refreshList.getChildAt(j);
						if (view instanceof LinearLayout) {
							CheckBox cb = (CheckBox) view
									.findViewById(R.id.is_delete);
							if (cb.isChecked()) {
								// Maps visible child j to a data index as first visible position +
								// j - 1, removing the header; with first visible 3 and j=2, index
								// 4 is used.
								DeliveryAddress daAddress = list.get(refreshList.getFirstVisiblePosition() + j - 1);
								Log.i("tag", daAddress.name);
								// Builds a string such as ",7,9", one leading comma per ticked
								// row.
								idList = idList + "," + daAddress.id;
							}
						}
					}
					// An empty string means no box was ticked, so no request is sent.
					if ("".equals(idList)) {
						Toast.makeText(getActivity(), "选择为空",
								Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences sp = getActivity()
								.getSharedPreferences("user",
										Context.MODE_PRIVATE);
						Map<String, String> map = new HashMap<String, String>();
						// An empty token is sent when none is stored.
						map.put("token", sp.getString("token", ""));
						// Drops the leading comma, so ",7,9" becomes "7,9".
						map.put("id", idList.substring(1, idList.length()));
						aQuery.ajax(
								"http://203.0.113.10/index.php?c=deliveryaddress&a=delete",
								map, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										if (status.getCode() == 200) {
											try {
												int success = object
														.getInt("success");
												// The server's message is shown in both cases; only
												// a nonzero success triggers a reload.
												if (success == 0) {
													Toast.makeText(
															getActivity(),
															object.getString("message"),
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															getActivity(),
															object.getString("message"),
															Toast.LENGTH_SHORT)
															.show();
													freshlist();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											Toast.makeText(getActivity(),
													"服务器无法连接",
													Toast.LENGTH_SHORT).show();
										}
									}
								});
					}
				}
			});
		} else {
			listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			for (int i = 0; i < refreshList.getCount(); i++) {
				View view = refreshList.getChildAt(i);
				if (view instanceof LinearLayout) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.is_delete);
					cb.setVisibility(View.GONE);
				}
			}
			addDeliveryAddresButton.setText("添加收件人");
			addDeliveryAddresButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							AddDeliveryAddressActivity.class);
					startActivity(intent);
				}
			});

		}

	}

	public void freshlist() {
		// Clearing and notifying first empties the screen before the reply arrives.
		list.clear();
		adapter.notifyDataSetChanged();
		Map<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = getActivity().getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		// AQuery sends these map entries as form fields of a POST request.
		map.put("page", Integer.toString(page));
		map.put("token", sp.getString("token", ""));
		aQuery.ajax("http://203.0.113.10/index.php?c=deliveryaddress&a=getlist",
				map, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								int success = object.getInt("success");
								// success 0 means the server refused; its message is shown and the
								// list stays empty.
								if (success == 0) {
									Toast.makeText(getActivity(),
											object.getString("message"),
											Toast.LENGTH_SHORT).show();
								} else {
									Log.i("result", object.toString());
									JSONArray result = object
											.getJSONArray("result");
									Log.i("result2", result.toString());
									// Each entry needs all seven keys; a missing one throws
									// JSONException, which skips the adapter refresh.
									for (int i = 0; i < result.length(); i++) {
										JSONObject ob = result
												.getJSONObject(i);
										Log.i("TAG", ob.toString());
										int id = ob.getInt("id");
										int cityid = ob.getInt("cityid");
										String name = ob.getString("name");
										String phone = ob.getString("phone");
										String cityname = ob
												.getString("cityname");
										String address = ob
												.getString("address");
										String provincename = ob
												.getString("provincename");
										DeliveryAddress dAddress = new DeliveryAddress(
												id, cityid, name, phone,
												address, cityname, provincename);
										list.add(dAddress);
									}
									Log.i("TAG", list.size() + "");
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getActivity(),
									"服务器无法连接", Toast.LENGTH_SHORT).show();
						}
						// Runs after every handled outcome, including JSON errors, so the pull
						// indicator resets.
						listView.onRefreshComplete();
					}
				});
	}

	/**
	 * Holds a row's two labels and its delete checkbox for reuse by getView.
	 */
	private class ViewHolder {
		TextView titleTextView;
		TextView addressTextView;
		CheckBox checkBox;
	}
}
