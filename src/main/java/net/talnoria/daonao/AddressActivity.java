/*
 * Shows two swipeable tabs of address lists, recipients at position 0 and senders at position 1,
 * with a tab indicator bound to the pager. Intent extras choose the starting tab and whether the
 * delete button is shown. Pressing delete posts a delete or delete2 event, depending on the
 * visible tab, and leaves the deletion to whatever subscribes to that type.
 */
package net.talnoria.daonao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import net.talnoria.daona.fragment.DeliveryAddressFragment;
import net.talnoria.daona.fragment.PostAddressFragment;
import net.talnoria.daona.model.delete;
import net.talnoria.daona.model.delete2;

public class AddressActivity extends FragmentActivity {

	ViewPager viewPager;
	MyPagerAdatper daAdatper;
	ImageButton deleteButton;
	/**
	 * Static, so it holds the isedit extra of the most recently created AddressActivity and other
	 * classes can read it without an instance.
	 */
	public static Boolean isEdit;
	boolean isdeleting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address);
		
		ImageButton backButton =(ImageButton) findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		
		});
		TextView text = (TextView) findViewById(R.id.top_title);
		text.setText("收寄人管理");
		deleteButton=(ImageButton) findViewById(R.id.top_right_button);
		// Hidden by default; it is shown only below when isEdit is true.
		deleteButton.setVisibility(View.GONE);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		viewPager = (ViewPager) findViewById(R.id.pager);
		daAdatper = new MyPagerAdatper(getSupportFragmentManager());
		viewPager.setAdapter(daAdatper);
		indicator.setViewPager(viewPager);

		Intent intent = getIntent();
		// The extra defaults to true, so only an explicit false opens the sender tab. Setting the
		// tab through the indicator keeps the tab highlight and the pager in step.
		isdeliverty = intent.getBooleanExtra("isdeliverty", true);
		if (!isdeliverty) {
			indicator.setCurrentItem(1);
		}
		// Unlike isdeliverty, a missing isedit extra means true, so the delete button shows.
		// AddPostActivity passes false to hide it.
		isEdit=intent.getBooleanExtra("isedit", true);
		if(isEdit){
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Pager item 0 is the recipient tab, so deletion targets recipients there and
					// senders otherwise. Both events carry 0.
					if(viewPager.getCurrentItem()==0){
						
						EventBus.getDefault().post(new delete(0));

					}else{
						EventBus.getDefault().post(new delete2(0));

					}
				
					
				}
			});
		}
		

	}

	public Boolean isdeliverty;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.addressctivity, menu);
		return true;
	}

	private class MyPagerAdatper extends FragmentPagerAdapter {

		public MyPagerAdatper(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// getCount keeps positions to 0 and 1, matching the two cases here.
			switch (position) {

			case 0:
				fragment = new DeliveryAddressFragment();

				break;
			case 1:
				fragment = new PostAddressFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// These titles are read by the TabPageIndicator, and their order must match getItem.
			return position == 0 ? "收件人" : "寄件人";
		}
	}
}
