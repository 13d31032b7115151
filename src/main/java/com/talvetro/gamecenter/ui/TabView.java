/*
 * A centred horizontal row of image tabs, each a ToastImageView whose view tag is its string key.
 * mDrawables holds per tag a normal, a selected and a disabled drawable; selecting a tab, by
 * click, setSelectedIndexWithTag or focusChildWithTag, puts the old tab back on its normal
 * drawable, gives the new one its selected drawable and records mCurrentTag. Every tab gets the
 * same left margin, derived from screen width, the width of one nav image and the tab count; the
 * right padding equals it. addTab, removeTab and onConfigChanged recompute it, and computeMargin
 * casts the context to Activity, so the view must be built with an Activity.
 */
package com.talvetro.gamecenter.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gc.DGCInternal;

import java.util.HashMap;

public class TabView extends LinearLayout {
	protected static final String TAG = "TabView";
	/**
	 * Array slots: 0 normal, 1 selected, 2 disabled (filled by unClickableTab); the first addTab
	 * for a tag decides slots 0 and 1.
	 */
	private HashMap<String, Drawable[]> mDrawables = new HashMap<String, Drawable[]>();
	private ITabChangedListener mListener;
	private String mCurrentTag;
	private Context mContext;
	/**
	 * -1 when the nav image can't be loaded, and margins are then computed with that width.
	 */
	private int mChildWidth;
	/**
	 * Attached only to tabs added as clickable, which always have an mDrawables entry, so the
	 * lookup of the clicked tag succeeds.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag != null) {
				View currentSelectedChild = getChildWithTag(mCurrentTag);
				if (currentSelectedChild != null && mDrawables.containsKey(tag)) {
					currentSelectedChild.setBackgroundDrawable(mDrawables.get(mCurrentTag)[0]);
				}
				setSelectedIndexWithTag(tag);
				v.setBackgroundDrawable(mDrawables.get(tag)[1]);
				
			}
		}
	};

	public interface ITabChangedListener {
		public void onSelectedChanged(View newView, String oldTag, String newTag);
	}

	/**
	 * -1 until a selection is made, and also after selecting a tag no child carries.
	 */
	private int mSelectedIndex = -1;

	public TabView(Context context) {
		super(context);
		mContext = context;
		mChildWidth = computeSingleViewWidth();
		setGravity(Gravity.CENTER);
	}

	public TabView(Context context, AttributeSet attrs) {

		super(context, attrs);
		mContext = context;
		mChildWidth = computeSingleViewWidth();
		setGravity(Gravity.CENTER);
	}
	
	private int computeSingleViewWidth() {
		Drawable drawable = DGCInternal.getInstance().getDrawableFromRes("dgc_btn_nav301.png");
		if (drawable == null) {
			return -1;
		}
		int width = drawable.getIntrinsicWidth();
		LogUtil.e(TAG, "computeSingleViewWidth:" + width);
		return width;
	}

	public void setTabChangedListener(ITabChangedListener listener) {
		this.mListener = listener;
	}

	/**
	 * The listener is told before any background changes and before mCurrentTag moves, so it still
	 * sees the old tag; view is null when no child has the tag. An empty or null tag throws.
	 */
	public void setSelectedIndexWithTag(String tag) {
		if (tag == null || "".equals(tag)) {
			throw new IllegalArgumentException("tag should not be null");
		}
		View view = getChildWithTag(tag);
		if (mListener != null) {
			mListener.onSelectedChanged(view, mCurrentTag, tag);
		}
		View currentSelectedChild = getChildWithTag(mCurrentTag);
		if (currentSelectedChild != null) {
			currentSelectedChild.setBackgroundDrawable(mDrawables.get(mCurrentTag)[0]);
		}
		if (view != null && mDrawables.get(tag) != null) {
			view.setBackgroundDrawable(mDrawables.get(tag)[1]);
		}
		mCurrentTag = tag;
		mSelectedIndex = getChildIndexWithTag(tag);
	}
	
	/**
	 * Moves only the highlight and mCurrentTag; the listener is not notified and mSelectedIndex is
	 * unchanged. For an unknown tag the old tab is un-highlighted but mCurrentTag stays.
	 */
	public void focusChildWithTag(String tag) {
		if (tag != null) {
			View currentSelectedChild = getChildWithTag(mCurrentTag);
			if (currentSelectedChild != null) {
				currentSelectedChild.setBackgroundDrawable(mDrawables.get(mCurrentTag)[0]);
			}
			View newSelectedChild = getChildWithTag(tag);
			if (newSelectedChild != null && mDrawables.containsKey(tag)) {
				mCurrentTag = tag;
				newSelectedChild.setBackgroundDrawable(mDrawables.get(tag)[1]);
			}
		}
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void addTab(String tag, Drawable defDrawable,
			Drawable onPressedDrawable, int index, boolean isClickable) {
		final int count = getChildCount();
		int margin = 0;
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Computed for the row as it will be after the insert; e.g. an 800 px screen, 100 px tabs
		// and a third tab give (800 - 300) / 4 = 125.
		margin = computeMargin(count + 1);
		params.leftMargin = margin;

		if (index >= count) {
			index = count;
		}
		// All existing tabs get this one shared params object, so they line up with the new
		// margin.
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.setLayoutParams(params);
		}

		ToastImageView imageView = new ToastImageView(mContext);
		imageView.setTag(tag);
		imageView.setBackgroundDrawable(defDrawable);
		imageView.setClickable(isClickable);
		if (isClickable) {
			imageView.setOnClickListener(mClickListener);
		}
		addView(imageView, index, params);
		// A repeated tag adds another view but keeps the drawables stored first.
		if (!mDrawables.containsKey(tag)) {
			Drawable[] array = new Drawable[3];
			array[0] = defDrawable;
			array[1] = onPressedDrawable;
			mDrawables.put(tag, array);
		}

		// Make sure the right edge can be displayed.
		setPadding(0, 0, margin, 0);
	}

	/**
	 * Integer division truncates; if the tabs are wider than the screen the margin turns negative,
	 * e.g. 480 px, 100 px tabs, 5 tabs gives (480 - 500) / 6 = -3.
	 */
	public int computeMargin(int childCount) {
		int screenWidth = getScreenWidth((Activity) mContext);
		LogUtil.e(TAG, "screenWidth:" + screenWidth);
		int margin = (screenWidth - mChildWidth * childCount)
				/ (childCount + 1);
		LogUtil.e(TAG, "margin:" + margin);
		return margin;
	}
	
	private int getScreenWidth(Activity activity){
		WindowManager wm = activity.getWindowManager();  
		Display display = wm.getDefaultDisplay();  
		int width = display.getWidth();// 屏幕宽（像素，如：800px）
		return width;
		
	}

	/**
	 * The margin is computed for one tab fewer before the removal; a tag no child carries changes
	 * nothing. tag must not be null.
	 */
	public void removeTab(String tag) {
		// The margin for one tab fewer is computed before knowing whether the tag exists, but is
		// applied only after a match is removed.
		int childCount = getChildCount();
		int newMargin = computeMargin(childCount - 1);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = newMargin;
		View child = null;
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			if (child != null) {
				String tagString = (String) child.getTag();
				if (tag.equals(tagString)) {
					break;
				}
			}
			// Cleared so that a miss removes nothing rather than the last child checked.
			child = null;
		}
		if (child == null) {
			return;
		}
		removeView(child);

		// The remaining tabs all share one params object with the new margin.
		childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			getChildAt(i).setLayoutParams(params);
		}

		setPadding(0, 0, newMargin, 0);
	}

	// find tab with tag value
	public View getChildWithTag(String tag) {
		// Returns the first child whose tag equals the given one, or null for a null tag or no
		// match, because view is cleared after each miss. Child tags are cast to String.
		View view = null;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			view = getChildAt(i);
			String tagString = (String) view.getTag();
			if (tag != null) {
				if (tag.equals(tagString)) {
					break;
				}
			}
			view = null;
		}
		return view;
	}

	/**
	 * Unlike getChildWithTag, a null tag throws NullPointerException here.
	 */
	public int getChildIndexWithTag(String tag) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			String tagString = (String) child.getTag();
			if (tag.equals(tagString)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Meant for a changed screen width: it keeps the current tab count rather than planning for
	 * one more or one fewer.
	 */
	public void onConfigChanged() {
		int childCount = getChildCount();
		int newMargin = computeMargin(childCount);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = newMargin;

		LogUtil.e(TAG, newMargin);

		View child = null;
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			if (child != null) {
				child.setLayoutParams(params);
			}
		}

		setPadding(0, 0, newMargin, 0);
	}

	/**
	 * The disabled drawable is shown as the image on top of the background and stored in slot 2;
	 * only tabs with an mDrawables entry, which addTab always makes, reach that store.
	 */
	public void unClickableTab(String tag, Drawable disableDrawable) {
		int index = getChildIndexWithTag(tag);
		if (index != -1) {
			View view = getChildAt(index);
			if (view != null && view instanceof ToastImageView) {
				ToastImageView imageView = (ToastImageView) view;
				imageView.setImageDrawable(disableDrawable);
				imageView.setClickable(false);
				mDrawables.get(tag)[2] = disableDrawable;
			}
		}
	}

	/**
	 * Restores the normal background and clears the image; no click listener is attached here, so
	 * only a tab that got one in addTab responds to clicks.
	 */
	public void clickableTab(String tag) {
		int index = getChildIndexWithTag(tag);
		if (index != -1) {
			View view = getChildAt(index);
			if (view != null && view instanceof ToastImageView) {
				ToastImageView imageView = (ToastImageView) view;
				imageView.setBackgroundDrawable(mDrawables.get(tag)[0]);
				imageView.setImageDrawable(null);
				imageView.setClickable(true);
			}
		}
	}
	
	/**
	 * Returns the selected tag, null before any selection.
	 */
	public String getCurrentIndexTag() {
		return mCurrentTag;
	}
}
