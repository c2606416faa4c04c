/*
 * Shows the user's posts in a pull-to-refresh list, paging through a server post list and
 * labelling each row by payment status. onCreate builds the row adapter over list2, and
 * onCreateView wires the list and at once calls refresh(), which goes back to page 1 and reloads.
 * Pulling down repeats refresh(), and pulling up fetches the next page and appends it. Both
 * requests send the page number and the token stored in the "user" preferences, and both parse the
 * same JSON "result" array into Post objects. The page counter and list2 are shared by the two
 * paths, and every callback ends with onRefreshComplete so the list's loading indicator closes.
 */
package net.talnoria.daona.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.talnoria.daona.model.Post;
import net.talnoria.daonao.PaidPostActivity;
import net.talnoria.daonao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post2Fragment extends Fragment {
    /**
     * The single object that getInstance creates on first call and returns after that.
     * PostFragmnet's pager adapter reaches this class through getInstance, so the refresh() calls
     * made from its event handlers act on this same object.
     */
    private static Post2Fragment instance;

    public static Post2Fragment getInstance() {
        if (instance == null) {
            instance = new Post2Fragment();
        }
        return instance;
    }

    /**
     * Caches a row's three child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder{
        TextView titleTextView;
        TextView messageTextView;
        ImageView imageView;
    }
    private PullToRefreshListView listView;
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * Backing list for adapter: refresh() empties it, both request callbacks append to it, and
     * click positions index into it.
     */
    private ArrayList<Post> list2;
    private AQuery aQuery;
    private ArrayAdapter<Post> adapter;
    /**
     * Last page requested. refresh() sets it to 1, while a pull-up raises it before sending and
     * lowers it again when that request fails, so a failed page is asked for again on the next
     * pull-up.
     */
    int page = 1;
    /**
     * Static, so the flags set in onCreate apply to the image loads of every instance of this
     * class.
     */
    private static ImageOptions imageOptions = new ImageOptions();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a corner rounding of 500 and turns on AQuery's file and memory caches for every
        // image loaded with these options.
        imageOptions.round = 500;
        imageOptions.fileCache = true;
        imageOptions.memCache = true;
        list2 = new ArrayList<Post>();
        aQuery = new AQuery(getActivity());
        adapter = new ArrayAdapter<Post>(getActivity(), R.layout.post2itemcell, list2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder ;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.post2itemcell, null);
                    viewHolder = new ViewHolder();
                    viewHolder.imageView = (ImageView) convertView.findViewById(R.id.post_item_image);
                    viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.post_item_message);
                    viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.post_item_title);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                Post post = list2.get(position);
                // TextUtils.isEmpty is true for null and for "". A non-empty image name is
                // appended to the server's images path. Otherwise the launcher icon is set, which
                // also replaces any picture a recycled row still shows.
                if (!TextUtils.isEmpty(post.image)) {
                    aQuery.id(viewHolder.imageView).image("http://203.0.113.10/images/" + post.image, imageOptions);
                }else{
                    aQuery.id(viewHolder.imageView).image(getResources().getDrawable(
                            R.drawable.ic_launcher));
                }
                // Status 5 sets the paid-online label and 6 the paid-offline label; any other
                // status leaves the title text as it was.
                if (post.status == 5) {
                    viewHolder.titleTextView.setText("已在线付款");
                }else if (post.status == 6){
                    viewHolder.titleTextView.setText("已线下付款");
                }
                // createtime is in seconds
                String time = simpleDateFormat.format(new Date(Long.parseLong(post.createtime + "000")));
                // The time comes from appending "000" to the seconds string, e.g. "1700000000"
                // becomes the millisecond value "1700000000000" for Date; a non-numeric createtime
                // makes Long.parseLong throw. The formatted time and paname are joined with no
                // separator.
                viewHolder.messageTextView.setText(time + post.paname);
                return convertView;
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post2, container, false);
        listView = (PullToRefreshListView) view
                .findViewById(R.id.list);
        TextView tView = (TextView) view.findViewById(R.id.empty);
        // The empty TextView shows whenever the adapter has no rows, including just after
        // refresh() clears list2 while its reply is pending.
        listView.setEmptyView(tView);
        // BOTH lets the user pull down at the top to call refresh() and pull up at the bottom to
        // load the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // getLoadingLayoutProxy(false, true) selects only the bottom loading layout, so these
        // pull-up and release labels change the footer and leave the header's text alone.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the pull-to-refresh header
                Post post = list2.get(position - 1);
                // Only the post id goes into the intent, under the key "id".
                Intent intent = new Intent(getActivity(),PaidPostActivity.class);
                intent.putExtra("id",post.id);
                startActivity(intent);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Incremented before the map is built so the request carries the next page, e.g. 1
                // becomes 2 on the first pull-up after a refresh.
                page++;
                HashMap<String, String> map = new HashMap<String, String>();
                SharedPreferences sp = getActivity().getSharedPreferences(
                        "user", Context.MODE_PRIVATE);
                map.put("page", Integer.toString(page));
                map.put("token", sp.getString("token", ""));
                aQuery.ajax("http://203.0.113.10/index.php?c=post&a=getpostlist", map,
                        JSONObject.class, new AjaxCallback<JSONObject>() {

                            @Override
                            public void callback(String url, JSONObject object,
                                                 AjaxStatus status) {
                                // Only HTTP 200 is parsed; any other code shows the cannot-connect
                                // toast and undoes the page increment.
                                if (status.getCode() == 200) {
                                    try {
                                        int success = object.getInt("success");
                                        // A non-zero success flag means result holds this page's
                                        // posts, which are appended after the rows already shown
                                        // and redrawn with one notify. A zero flag shows the
                                        // server's message and rolls page back.
                                        if (success != 0) {
                                            Log.i("result", object.toString());
                                            JSONArray resultArray = object
                                                    .getJSONArray("result");
                                            for (int i = 0; i < resultArray.length(); i++) {
                                                JSONObject ob = resultArray
                                                        .getJSONObject(i);
                                                Post post = new Post(ob.getInt("id"),
                                                        ob.getInt("university_id"), ob.getString("companyname"),
                                                        ob.getString("image"), ob.getString("no"),
                                                        ob.getInt("status"), ob.getString("createtime"),
                                                        ob.getInt("daid"), ob.getInt("paid"),
                                                        ob.getString("paname"), ob.getString("daname"));
                                                list2.add(post);
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(getActivity(),
                                                    object.getString("message"),
                                                    Toast.LENGTH_SHORT).show();
                                            page--;
                                        }
                                    } catch (JSONException e) {
                                        // A malformed reply also rolls page back, so the same page
                                        // is requested again next time.
                                        page--;
                                        e.printStackTrace();
                                    }
                                } else {
                                    page--;
                                    Toast.makeText(getActivity(), "服务器无法连接",
                                            Toast.LENGTH_SHORT).show();
                                }
                                // Reached on every path through the callback, ending the footer's
                                // loading state.
                                listView.onRefreshComplete();
                            }
                        });
            }
        });
        // Loads page 1 whenever the view is created, replacing whatever pages list2 held before.
        refresh();
        return view;
    }

    /**
     * Resets page to 1 and empties list2 before sending, so the rows vanish until the reply
     * arrives. It is called from the pull-down listener, from onCreateView and from PostFragmnet's
     * event handlers.
     */
    public void refresh() {
        page = 1;
        list2.clear();
        adapter.notifyDataSetChanged();
        HashMap<String, String> map = new HashMap<String, String>();
        SharedPreferences sp = getActivity().getSharedPreferences(
                "user", Context.MODE_PRIVATE);
        map.put("page", Integer.toString(page));
        map.put("token", sp.getString("token", ""));
        aQuery.ajax("http://203.0.113.10/index.php?c=post&a=getpostlist", map,
                JSONObject.class, new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
                        if (status.getCode() == 200) {
                            try {
                                int success = object.getInt("success");
                                // On success the posts are parsed field by field as in the pull-up
                                // path, with the adapter notified after each added post. A zero
                                // success flag adds nothing and shows no message.
                                if (success != 0) {
                                    Log.i("result", object.toString());
                                    JSONArray resultArray = object
                                            .getJSONArray("result");
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject ob = resultArray
                                                .getJSONObject(i);
                                        Post post = new Post(ob.getInt("id"),
                                                ob.getInt("university_id"), ob.getString("companyname"),
                                                ob.getString("image"), ob.getString("no"),
                                                ob.getInt("status"), ob.getString("createtime"),
                                                ob.getInt("daid"), ob.getInt("paid"),
                                                ob.getString("paname"), ob.getString("daname"));
                                        list2.add(post);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getActivity(), "服务器无法连接",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Ends the pull-down indicator on every path, including JSON errors and
                        // non-200 codes.
                        listView.onRefreshComplete();
                    }
                });
    }
}
