// Stand-in for the SlidingMenu library (slide-in side menu); a minimal working replacement, not the original.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_WINDOW = 0;

	private int mode = LEFT;
	private int shadowWidth;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private View menuView;

	public SlidingMenu(Context context) {
		super(context);
		View dim = new View(context);
		dim.setBackgroundColor(Color.argb(128, 0, 0, 0));
		dim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		addView(dim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(View.GONE);
	}

	public void setMode(int mode) { this.mode = mode; }

	public void setShadowWidth(int width) { this.shadowWidth = width; }

	public void setFadeDegree(float degree) { this.fadeDegree = degree; }

	public void setTouchModeAbove(int touchMode) { this.touchModeAbove = touchMode; }

	public void setBehindOffset(int offset) { this.behindOffset = offset; }

	/**
	 * Ignores slideStyle and overlays the content view rather than sliding the window as the
	 * library does.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
		content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		if (menuView != null) {
			removeView(menuView);
		}
		menuView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		menuView.setClickable(true);
		addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	/**
	 * Shows or hides at once, with no slide animation; shadow, fade and touch settings are stored
	 * but never used.
	 */
	public void toggle() {
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (menuView != null) {
			int full = MeasureSpec.getSize(widthMeasureSpec);
			int width = full - behindOffset;
			menuView.getLayoutParams().width = width > 0 ? width : full;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
