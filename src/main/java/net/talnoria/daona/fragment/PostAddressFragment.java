/*
 * Lists the user's sender addresses and lets them be picked, edited, added or deleted. freshlist()
 * fetches the list with the stored token and fills list through the row adapter; it runs on every
 * onResume and on pull-down. A row click follows the static AddressActivity.isEdit flag: in edit
 * mode it opens AddPostAddressActivity with the row's values, and otherwise it posts the chosen
 * PostAddress as a sticky EventBus event and closes the activity. A delete2 event toggles a delete
 * mode that shows row checkboxes and turns the bottom button into a delete action. onCreateView
 * registers with EventBus and onDestroy unregisters.
 */
package net.talnoria.daona.fragment;

import android.app.Activity;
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

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.PostAddress;
import net.talnoria.daona.model.delete2;
import net.talnoria.daonao.AddPostAddressActivity;
import net.talnoria.daonao.AddressActivity;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAddressFragment extends Fragment implements AdapterView.OnItemClickListener {
    PullToRefreshListView listView;
    Button button;
    ArrayAdapter<PostAddress> adapter;
    /**
     * Backing list: freshlist() clears and refills it, and the click and delete code index into it
     * with positions shifted by one for the header.
     */
    ArrayList<PostAddress> list;
    AQuery aQuery;
    private class ViewHolder{
        TextView titleTextView;
        TextView addressTextView;
    }
    Boolean isedit ;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isedit = AddressActivity.isEdit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ArrayList<PostAddress>();
        // Uses the AQuery held by the MyApplication object rather than creating a new one.
        aQuery = ((MyApplication)(getActivity().getApplication())).aQuery;
        adapter = new ArrayAdapter<PostAddress>(getActivity(), R.layout.postaddressitemcell, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder ;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.postaddressitemcell, null);
                    viewHolder = new ViewHolder();
                    viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.postaddress_title);
                    viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.postaddress);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                PostAddress postAddress = list.get(position);
                // The row title is name and phone separated by two spaces; the second line is the
                // address.
                viewHolder.titleTextView.setText(postAddress.name + "  " + postAddress.phone);
                viewHolder.addressTextView.setText(postAddress.address);
                return convertView;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // registerSticky also hands over the latest delete2 already posted as sticky; events then
        // reach onEventMainThread until onDestroy unregisters.
        EventBus.getDefault().registerSticky(this);
        View view = inflater.inflate(R.layout.fragment_post_address, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.post_address_list);
        listView.setOnItemClickListener(this);
        // Only pull-down is enabled; freshlist() always clears and reloads the whole list, so
        // there is no next page to pull up for.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                freshlist();
            }
        });
        listView.setAdapter(adapter);
        button = (Button) view.findViewById(R.id.add_post_address);
        // The default action opens the add screen. Delete mode swaps this listener out, and
        // leaving delete mode installs an equivalent one again.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),AddPostAddressActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again every time the fragment resumes, so the list is reloaded after any screen
        // opened from here closes.
        freshlist();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the pull-to-refresh header
        if (AddressActivity.isEdit) {
            // Edit mode puts the row's id, name, phone and address into the intent along with
            // isedit true, so the add screen receives the existing values.
            PostAddress pa = list.get(position - 1);
            Intent intent = new Intent(getActivity(),AddPostAddressActivity.class);
            intent.putExtra("isedit",true);
            intent.putExtra("id",pa.id);
            intent.putExtra("name",pa.name);
            intent.putExtra("phone",pa.phone);
            intent.putExtra("address",pa.address);
            startActivity(intent);
        }else {
            // 选择一个地址项
            EventBus.getDefault().postSticky(list.get(position - 1));
            // The sticky post keeps the chosen PostAddress available to subscribers that register
            // later, and finishing the activity leaves this screen.
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerSticky call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Flipped by every delete2 event; true means delete mode is on.
     */
    boolean isdeleting = false;
    /**
     * Runs on the main thread for each delete2 event and flips between normal and delete mode, so
     * two events in a row end back in normal mode.
     */
    public void onEventMainThread(delete2 delete){
        isdeleting = !isdeleting;
        // Final so the delete click listener below can use the same inner ListView.
        final ListView refreshList = listView.getRefreshableView();
        if (isdeleting) {
            // Pulling is disabled in delete mode, so a pull cannot start freshlist() while the
            // checkboxes are shown.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            // getChildAt covers only the rows currently laid out on screen; higher indices return
            // null, which fails the instanceof check, so only visible rows get their checkbox
            // shown.
            for (int i = 0; i < refreshList.getCount(); i++) {
                View view = refreshList.getChildAt(i);
                if (view instanceof LinearLayout) {
                    CheckBox cb = (CheckBox)view.findViewById(R.id.is_delete);
                    cb.setVisibility(View.VISIBLE);
                }
            }
            button.setText("点击删除");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("tag", "chick");
                    // Checked ids build up with a leading comma, e.g. ",4,9".
                    String idList ="";
                    for (int i = 0; i < refreshList.getCount(); i++) {
                        View view = refreshList.getChildAt(i);
                        if (view instanceof LinearLayout) {
                            CheckBox cb = (CheckBox)view.findViewById(R.id.is_delete);
                            if (cb.isChecked()) {
                                // Child i of the ListView is adapter position
                                // getFirstVisiblePosition() + i, minus one for the header. For
                                // example, with first visible position 3, child 2 maps to list
                                // index 4.
                                PostAddress paAddress = list.get(refreshList.getFirstVisiblePosition() + i - 1);
                                Log.i("tag",paAddress.name);
                                idList = idList + "," +paAddress.id;
                            }
                        }
                    }
                    // Empty means no visible row was checked, so no request is sent.
                    if ("".equals(idList)) {
                        Toast.makeText(getActivity(), "选择为空", Toast.LENGTH_SHORT).show();
                    }else {
                        SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                        HashMap<String,String> map = new HashMap<String,String>();
                        map.put("token",sp.getString("token",""));
                        // drop the leading comma
                        map.put("id",idList.substring(1,idList.length()));
                        // The server receives the token and the ids, e.g. "4,9". A non-zero
                        // success shows its message and reloads the list, while zero only shows
                        // the message.
                        aQuery.ajax("http://203.0.113.10/index.php?c=postaddress&a=delete",
                                map,JSONObject.class,new AjaxCallback<JSONObject>(){
                            @Override
                            public void callback(String url, JSONObject object,
                                                 AjaxStatus status) {
                                if (status.getCode() == 200) {
                                    try {
                                        int success = object.getInt("success");
                                        if (success == 0) {
                                            Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                                        }else {
                                            Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                                            freshlist();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    Toast.makeText(getActivity(),
                                            "服务器无法连接", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

                    }
                }
            });
            }
        else {
            // Leaving delete mode restores pull-down, hides the visible rows' checkboxes, and
            // gives the button back its add label and its add-screen action.
            listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            for (int i = 0; i < refreshList.getCount(); i++) {
                View view = refreshList.getChildAt(i);
                if (view instanceof LinearLayout) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.is_delete);
                    cb.setVisibility(View.GONE);
                }
            }
            button.setText("添加寄件人");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),AddPostAddressActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Never changed in this class, so freshlist() always requests page 1.
     */
    private int page = 1;
    /**
     * Clears list and redraws before the request, then appends every returned address and redraws
     * once. A zero success flag shows the server's message and leaves the list empty.
     */
    public void freshlist(){
        list.clear();
        adapter.notifyDataSetChanged();
        HashMap<String,String> map = new HashMap<String,String>();
        SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        map.put("page",Integer.toString(page));
        map.put("token",sp.getString("token",""));
        aQuery.ajax("http://203.0.113.10/index.php?c=postaddress&a=getlist",
                map,JSONObject.class,new AjaxCallback<JSONObject>(){
                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
                        if (status.getCode() == 200) {
                            try {
                                int success = object.getInt("success");
                                if (success != 0) {
                                    Log.i("result", object.toString());
                                    JSONArray resultArray = object
                                            .getJSONArray("result");
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject ob = resultArray
                                                .getJSONObject(i);
                                        PostAddress address = new PostAddress(ob.getInt("id"),
                                                ob.getInt("uid"), ob.getString("name"),
                                                ob.getString("phone"), ob.getString("address"));
                                        list.add(address);
                                    }
                                    adapter.notifyDataSetChanged();
                                }else {
                                    Toast.makeText(getActivity(),
                                            object.getString("message"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getActivity(), "服务器无法连接",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Called on every path of the callback, including JSON errors and non-200
                        // codes.
                        listView.onRefreshComplete();
                    }
                });
    }
}
