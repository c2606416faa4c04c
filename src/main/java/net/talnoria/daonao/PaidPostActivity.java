/*
 * Reuses the inherited post detail screen, then, once super.onCreate has built its views, retitles
 * it and hides the edit and delete buttons.
 */
package net.talnoria.daonao;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PaidPostActivity extends PostDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.top_title)).setText("已寄快递");
		// 已寄出的快递不能再修改或删除
		editButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
	}
}
