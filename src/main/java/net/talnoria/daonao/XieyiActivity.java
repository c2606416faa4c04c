/*
 * Shows the static user-agreement screen: the layout supplies the text, the top title is set here,
 * and the back button simply finishes the activity.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class XieyiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the action bar is then hidden in favour of the layout's
		// own top bar.
		this.getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide(); // 隐藏ActionBar
		setContentView(R.layout.activity_xieyi);
		
		ImageButton backButton = (ImageButton)findViewById(R.id.top_back_home);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView myTopTitle = (TextView)findViewById(R.id.top_title);
		myTopTitle.setText("用户协议");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.xieyi, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
