/*
 * Shows a fixed about-us screen under the shared top bar, whose back button simply closes the
 * activity.
 */
package net.talnoria.daona;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import net.talnoria.daonao.R;

public class AboutusActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature has to be requested before setContentView or the call throws; it
		// is then hidden so the layout's own top bar acts as the header.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_aboutus);
		TextView title_textView = (TextView) findViewById(R.id.top_title);
		title_textView.setText("关于我们");
		ImageButton back_imageButton = (ImageButton) findViewById(R.id.top_back_home);
		back_imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
