/*
 * A dialog with the fullscreen no-title theme, holding one white TextView that spins continuously
 * while shown. The constructor sizes the window to wrap content and drops the title, then setup
 * adds the text view and builds the animation once. show starts that same animation each time the
 * dialog is displayed.
 */
package com.talvetro.gamecenter.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * 带旋转动画的提示框
 * 
 */
public class HotDialog extends Dialog {
	ScaleAnimation scaleAnimation = null;
	RotateAnimation rotateAnimation = null;
	AlphaAnimation alphaAnimation = null;
	private Context mContext;
	private Animation mAnimation;
	private TextView mInternalView;

	public HotDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Window features must be requested before content is added, so this comes before setup
		// adds the view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mContext = context;
		setup();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void setup() {
		mInternalView = new TextView(mContext);
		mInternalView.setText("test");
		mInternalView.setBackgroundColor(Color.WHITE);
		WindowManager.LayoutParams llp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		addContentView(mInternalView, llp);
		mAnimation = initAnimation();
	}

	@Override
	public void show() {
		super.show();
		// Started after super.show so the view is attached to the showing window.
		mInternalView.startAnimation(mAnimation);
	}

	private Animation initAnimation() {
		LinearInterpolator lir = new LinearInterpolator();

		// Pivot x is half the view's width; pivot y is a quarter of its height above its top edge,
		// so the text circles around a point above itself. Linear, 1000 ms and infinite repeats
		// give a steady 360 degrees per second.
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, -0.25F);
		ra.setDuration(1000);
		ra.setRepeatCount(Animation.INFINITE);
		ra.setInterpolator(lir);
		return ra;
	}
}
