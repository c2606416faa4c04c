/*
 * Hosts the main screen: a header, a left sliding menu and a footer of three tabs that swap
 * fragments in one container. onCreate sets the shared image options, registers for push, builds
 * the menu, header and footer, then shows DeliveryFragment. The menu reads the username from the
 * "user" SharedPreferences, which login fills and logout clears. onResume loads the stored avatar
 * into both the menu avatar and the top-left button. The right header button posts a sticky
 * DeliveryDelete event and is hidden on the second and third tabs.
 */
package net.talnoria.daona.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import de.greenrobot.event.EventBus;

import net.talnoria.daona.AboutusActivity;
import net.talnoria.daona.AdviceActivity;
import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.fragment.CheckFragment;
import net.talnoria.daona.fragment.DeliveryFragment;
import net.talnoria.daona.fragment.PostFragmnet;
import net.talnoria.daona.model.DeliveryDelete;
import net.talnoria.daonao.AddressActivity;
import net.talnoria.daonao.R;
import net.talnoria.daonao.UserActivity;

public class MainActivity extends FragmentActivity {

	ImageButton topleftButton;
	ImageButton rightButton;
	/**
	 * This object is static and shared, and onCreate overwrites its settings every time. ratio 1.0
	 * crops images to a square and round 500 is the corner radius in pixels, so an avatar up to
	 * 1000 px wide renders as a circle.
	 */
	public static ImageOptions imageOptions = new ImageOptions();
	SlidingMenu menu;
	FragmentManager manager;
	static String mChannelId;
	static String mUserId;
	ImageButton userimageButton;
	AQuery aQuery;
	String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Fetched first because onResume loads avatars through it.
		aQuery = ((MyApplication) this.getApplication()).aQuery;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		imageOptions.round = 500;
		imageOptions.fileCache = true;
		imageOptions.memCache = true;
		imageOptions.ratio = 1.0f;
		// The order matters. The menu and header setup assign userimageButton and topleftButton,
		// which onResume uses, and initFragment assigns manager, which the footer listener needs
		// when a tab is chosen.
		initPush();
		setupSlidingMenu();
		setupHeader();
		setupFooter();
		initFragment();
	}

	private void initPush() {
		// Debug mode is switched on before this device registers for XG push using the application
		// context.
		XGPushConfig.enableDebug(this, true);
		XGPushManager.registerPush(getApplicationContext());

	}

	/**
	 * Builds a one-click share panel with fixed title, text, image and links, then opens it over
	 * this activity. The third sliding-menu row calls this method.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题
		oks.setTitle("分享");
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://sharesdk.cn");
		// text是分享文本
		oks.setText("我是分享文本");
		oks.setImageUrl("https://www.baidu.com/img/bdlogo.png");

		oks.setUrl("http://sharesdk.cn");
		// comment是我对这条分享的评论
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");

		// 启动分享GUI
		oks.show(this);
	}

	private void initFragment() {

		manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction().replace(
				R.id.main_main, DeliveryFragment.getInstance());
		ft.commit();
	}

	public void setupHeader() {
		topleftButton = (ImageButton) findViewById(R.id.top_left_button);
		rightButton = (ImageButton) findViewById(R.id.top_right_button);

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting the event as sticky keeps it in EventBus, so a subscriber that registers
				// after the tap still receives it.
				EventBus.getDefault().postSticky(new DeliveryDelete());
			}
		});

		topleftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});

	}

	public void setupFooter() {
		RadioGroup goGroup = (RadioGroup) findViewById(R.id.main_footbar_bg);
		goGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each tab replaces the fragment in the main container. The right header
						// button is made visible for the first tab and hidden for the other two.
						switch (checkedId) {
						case R.id.main_footbar_1:
							manager
									.beginTransaction()
									.replace(R.id.main_main,
											DeliveryFragment.getInstance())
									.commit();
							rightButton.setVisibility(View.VISIBLE);
							break;
						case R.id.main_footbar_2:
							manager
									.beginTransaction()
									.replace(R.id.main_main,
											CheckFragment.getInstance())
									.commit();
							rightButton.setVisibility(View.GONE);
							break;
						case R.id.main_footbar_3:
							manager
									.beginTransaction()
									.replace(R.id.main_main,
											PostFragmnet.getInstance()).commit();
							rightButton.setVisibility(View.GONE);
							break;
						default:
							break;
						}

					}
				});
	}

	private void setupSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// The menu has a 50 px shadow and 35% fade. Margin touch mode opens it only by swiping
		// from the screen edge, and a behind offset of 200 leaves 200 px of content visible while
		// it is open. SLIDING_WINDOW moves the whole window, header included.
		menu.setShadowWidth(50);
		menu.setFadeDegree(0.35f);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setBehindOffset(200);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.slidingmenu);

		// These views live in the menu layout, so they are found through menu rather than the
		// activity.
		Button logoutButton = (Button) menu.findViewById(R.id.logout);
		userimageButton = ((ImageButton) menu
				.findViewById(R.id.avatar_imagebutton));

		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("user",
						Context.MODE_PRIVATE);
				// Clearing the store drops every saved user value, token and image included,
				// before StartActivity opens and this screen finishes.
				sp.edit().clear().commit();
				Toast.makeText(MainActivity.this, "你已经登出", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(MainActivity.this,
						StartActivity.class);
				startActivity(intent);
				MainActivity.this.finish();
			}
		});

		TextView nameTextView = (TextView) menu.findViewById(R.id.username);
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// The fallback text is shown when no username has been saved, for example after logout.
		String name = sp.getString("username", "新用户");
		nameTextView.setText(name);

		String imageString = sp.getString("image", "");
		if (!imageString.equals("")) {
		}

		LinearLayout menu1 = (LinearLayout) menu.findViewById(R.id.menu1);
		LinearLayout menu2 = (LinearLayout) menu.findViewById(R.id.menu2);
		LinearLayout menu3 = (LinearLayout) menu.findViewById(R.id.menu3);
		LinearLayout menu4 = (LinearLayout) menu.findViewById(R.id.menu4);
		// Each row opens its screen and then closes the menu. The share row closes the menu before
		// it opens the share panel.
		menu1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AddressActivity.class);
				startActivity(intent);
				menu.toggle();
			}
		});
		menu2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AdviceActivity.class);
				startActivity(intent);
				menu.toggle();
			}
		});
		menu3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle();
				showShare();
			}
		});
		menu4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AboutusActivity.class);
				startActivity(intent);
				menu.toggle();
			}
		});

		// This is the same view as userimageButton, read as an ImageView, which ImageButton
		// extends. Tapping it opens UserActivity.
		ImageView image = (ImageView) menu
				.findViewById(R.id.avatar_imagebutton);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						UserActivity.class);
				startActivity(intent);
				menu.toggle();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the screen, so a newly stored image name shows without
		// recreating the activity. A name such as a.jpg is appended to the server's images path.
		// An empty name skips loading and leaves both buttons unchanged.
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		String imageString = sp.getString("image", "");
		if (!imageString.equals("")) {
			aQuery.id(userimageButton).image(
					"http://203.0.113.10/images/" + imageString, imageOptions);
			aQuery.id(topleftButton).image(
					"http://203.0.113.10/images/" + imageString, imageOptions);
		}

	}

}
