/*
 * Builds a horizontal counter in code: a minus button, the number, then a plus button. The buttons
 * call change(), which turns down values below zero and otherwise stores the value and notifies
 * the listener. setNum() clamps and shows a value but never notifies, so setting it from code does
 * not echo back to the listener.
 */
package net.talnoria.daona.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AddAndSubView extends LinearLayout {

	/**
	 * Gets the view and the new value after each button press that changed the number.
	 */
	public interface OnNumChangeListener {
		void onNumChange(View view, int num);
	}

	private int num;
	private TextView numTextView;
	private OnNumChangeListener onNumChangeListener;

	public AddAndSubView(Context context, int num) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		Button subButton = new Button(context);
		subButton.setText("-");
		numTextView = new TextView(context);
		// Padding is in pixels, not dp, so the gap looks narrower on dense screens.
		numTextView.setPadding(24, 0, 24, 0);
		Button addButton = new Button(context);
		addButton.setText("+");
		addView(subButton);
		addView(numTextView);
		addView(addButton);
		// numTextView must already exist here because setNum writes to it; the constructor's value
		// is clamped to 0 or more and no listener is called.
		setNum(num);
		subButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				change(getNum() - 1);
			}
		});
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				change(getNum() + 1);
			}
		});
	}

	/**
	 * For example at 0 the minus button asks for -1, which returns at once, so neither the number
	 * nor the listener changes.
	 */
	private void change(int newNum) {
		if (newNum < 0) {
			return;
		}
		setNum(newNum);
		if (onNumChangeListener != null) {
			onNumChangeListener.onNumChange(this, newNum);
		}
	}

	public int getNum() {
		return num;
	}

	/**
	 * Negative values become 0, e.g. setNum(-5) shows 0.
	 */
	public void setNum(int num) {
		this.num = Math.max(num, 0);
		numTextView.setText(Integer.toString(this.num));
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null turns notifications off.
	 */
	public void setOnNumChangeListener(OnNumChangeListener onNumChangeListener) {
		this.onNumChangeListener = onNumChangeListener;
	}
}
