/*
 * Collects a carrier and a tracking number, then launches the result screen. The carrier arrives
 * as a sticky Company event through EventBus. The fragment registers in onStart and unregisters in
 * onStop, so a carrier chosen on the company screen is delivered when the fragment starts again.
 * The check button validates both inputs before starting ResultActivity, and the history button
 * opens the history screen.
 */
package net.talnoria.daona.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import net.talnoria.daona.ResultActivity;
import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.model.Company;
import net.talnoria.daona.CompanyActivity;
import net.talnoria.daonao.HistoryActivity;
import net.talnoria.daonao.R;

public class CheckFragment extends Fragment implements View.OnClickListener{
	public EditText noEditText;
	public TextView companyTextView;
	AQuery aQuery;
	/**
	 * Null until the first Company event arrives; the check button refuses to continue while it is
	 * null.
	 */
	private Company company;
	
	public static CheckFragment getInstance() {
		return new CheckFragment();
	}
	
	@Override
		public void onStart() {
			// registerSticky delivers the last posted Company immediately, so the label is
			// restored on each start; onCreateView has already run, so companyTextView exists.
			EventBus.getDefault().registerSticky(this);
			super.onStart();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		aQuery=((MyApplication)getActivity().getApplication()).aQuery;
		
		View view=inflater.inflate(R.layout.fragment_check, container, false);
		companyTextView=(TextView)view.findViewById(R.id.check_go_company);
		noEditText=(EditText)view.findViewById(R.id.check_no);
		Button checkButton=(Button)view.findViewById(R.id.check_check);
		Button historyButton=(Button)view.findViewById(R.id.check_hostory);
		checkButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		companyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),CompanyActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_right, R.anim.static_anim);
			}
		});
		return view;
	}

	/**
	 * EventBus finds this handler by its name onEvent and the Company parameter type.
	 */
	public void onEvent(Company event){
		company=event;
		companyTextView.setText(company.name);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_check:
			if (company==null) {
				Toast.makeText(getActivity(), "请选择公司", Toast.LENGTH_SHORT).show();
			}
			else {
				if (TextUtils.isEmpty(noEditText.getText().toString())) {
					Toast.makeText(getActivity(), "请输入快递单号", Toast.LENGTH_SHORT).show();
				}
				else {
					// Checks run in order: company, then an empty number, then length, so only
					// numbers of six or more characters pass; "12345" gets the length toast.
					if (noEditText.getText().toString().length()<=5) {
						Toast.makeText(getActivity(), "快递单号必须大于5位", Toast.LENGTH_SHORT).show();
					}
					else {
						// The extra keys match those ResultActivity reads; isrecond is not set, so
						// a successful lookup is recorded in history.
						Intent intent=new Intent(getActivity(), ResultActivity.class);
						intent.putExtra("no", noEditText.getText().toString());
						intent.putExtra("company", company.code);
						intent.putExtra("image", company.image);
						intent.putExtra("name", company.name);
						startActivity(intent);
					}
				}
			}
			break;
		case R.id.check_hostory:
			Intent intent=new Intent(getActivity(), HistoryActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
