/*
 * Entry screen that sends a user who already has a stored token straight to MainActivity. Other
 * users see swipeable intro pages and buttons that open the login and agreement screens. The
 * activity adds itself to ActivityList only on that second path and removes itself in onDestroy.
 */
package net.talnoria.daona.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import net.talnoria.daona.adapter.StartFragmnetAdapter;
import net.talnoria.daona.app.ActivityList;
import net.talnoria.daonao.R;
import net.talnoria.daonao.XieyiActivity;

public class StartActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		// Any non-empty token counts as logged in; it is not checked with the server here.
		if (!TextUtils.isEmpty(sp.getString("token", ""))) {
			// 已登录，直接进入主页
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// Returns before setContentView, so a finished activity never builds its layout.
			return;
		}
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The matching remove is in onDestroy; the early-return path never adds the activity.
		ActivityList.list.add(this);
		setContentView(R.layout.activity_start);
		ViewPager viewPager = (ViewPager) findViewById(R.id.start_pager);
		// The pager's pages come from StartFragmnetAdapter, built on the support fragment manager.
		viewPager.setAdapter(new StartFragmnetAdapter(getSupportFragmentManager()));
		findViewById(R.id.start_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
			}
		});
		findViewById(R.id.start_xieyi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, XieyiActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		ActivityList.list.remove(this);
		super.onDestroy();
	}
}
