/*
 * Shows one received delivery's message and creation time, both read from the launching intent's
 * extras, and closes with the slide-left animation when back is pressed.
 */
package net.talnoria.daona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.talnoria.daonao.R;

public class DeliveryDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_delivery_detail);
		ImageButton back_imageButton = (ImageButton) findViewById(R.id.top_back_home);
		Intent intent = getIntent();
		TextView title_textView = (TextView) findViewById(R.id.top_title);
		title_textView.setText("收快递详情");
		TextView message = (TextView) findViewById(R.id.delivery_message);
		TextView createtime = (TextView) findViewById(R.id.delivery_createtime);
		message.setText(intent.getStringExtra("message"));
		String timeString = intent.getStringExtra("createtime");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Strings under ten characters show as unknown time; otherwise, for example, "1234567890"
		// becomes 1234567890000 and is formatted as year-month-day hour:minute:second in the
		// device's default time zone.
		if (timeString.length() < 10) {
			createtime.setText("未知时间");
		} else {
			// the extra holds seconds; the formatter expects milliseconds
			timeString = df.format(Long.parseLong(timeString + "000"));
			createtime.setText(timeString);
		}

		back_imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.static_anim,
						R.anim.slide_left);

			}
		});
	}
}
