/*
 * Hosts two tabs, pending and sent posts, in a ViewPager with a TabPageIndicator, plus a button
 * that opens AddPostActivity with a slide animation. The fragment registers with EventBus in
 * onCreate and unregisters in onDestroy. In between, payment, submission and deletion events each
 * show a toast, may switch the tab, and call refresh() on the tab fragments obtained from the
 * pager adapter. Those handlers use indicator and adapter, which onCreateView sets.
 */
package net.talnoria.daona.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import net.talnoria.daona.model.DeletePost;
import net.talnoria.daona.model.PayComplete;
import net.talnoria.daona.model.PostComplete;
import net.talnoria.daonao.AddPostActivity;
import net.talnoria.daonao.R;

public class PostFragmnet extends Fragment {
    private static PostFragmnet instance;

    public static PostFragmnet getInstance() {
        return new PostFragmnet();
    }

    /**
     * A completed payment switches to the sent tab (index 1) and reloads both tab lists.
     */
    public void onEventMainThread(PayComplete payComplete){
        Toast.makeText(getActivity(), "支付成功",Toast.LENGTH_SHORT).show();
        indicator.setCurrentItem(1);
        ((Post1Fragment) adapter.getItem(0)).refresh();
        ((Post2Fragment) adapter.getItem(1)).refresh();
    }
    /**
     * A submitted post switches to the pending tab (index 0) and reloads only that list.
     */
    public void onEventMainThread(PostComplete postComplete){
        Toast.makeText(getActivity(), "提交成功,请等待快递员处理", Toast.LENGTH_SHORT).show();
        indicator.setCurrentItem(0);
        ((Post1Fragment) adapter.getItem(0)).refresh();
    }
    /**
     * A deletion reloads the pending list without changing the selected tab.
     */
    public void onEventMainThread(DeletePost deletePost){
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        ((Post1Fragment) adapter.getItem(0)).refresh();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    TabPageIndicator indicator;
    MyViewPagerAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_post, container, false);
        Button addPostButton = (Button) view.findViewById(R.id.post_add_button);
        addPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 添加快递单
                Intent intent = new Intent(getActivity(),AddPostActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right,R.anim.static_anim);
            }
        });

        indicator = (TabPageIndicator) view
                .findViewById(R.id.indicator);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Passing the child fragment manager makes this fragment own the two tab fragments.
        adapter = new MyViewPagerAdapter(
                getChildFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        return view;
    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = Post1Fragment.getInstance();
                    break;
                case 1:
                    f = Post2Fragment.getInstance();
                    break;
                default:
                    f = null;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab 0 gets the pending title and tab 1 the sent title; any other position falls back
            // to the pending title.
            String title;
            switch (position) {
                case 0:
                    title = "待寄";
                    break;
                case 1:
                    title = "已寄";
                    break;
                default:
                    title = "待寄";
            }
            return title;
        }

    }

}
