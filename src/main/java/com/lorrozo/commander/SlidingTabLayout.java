package com.lorrozo.commander;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip above a ViewPager: one tab per page, titled by the adapter, a tap on a tab shows its
 * page, and the tab of the page shown is marked.
 */
public class SlidingTabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {
	private static final int SELECTED_COLOR = Color.rgb(0x33, 0xB5, 0xE5);
	private boolean mDistributeEvenly;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	public void setViewPager(final ViewPager viewPager) {
		// Clears the old tabs, so calling this again does not duplicate them.
		removeAllViews();
		// The adapter must be set before this call; the tab count is fixed at that moment.
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(viewPager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(12);
			tab.setPadding(4, 16, 4, 16);
			tab.setTextColor(Color.BLACK);
			// Evenly spread tabs share the width; otherwise each takes the width of its title.
			tab.setLayoutParams(mDistributeEvenly ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
					: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			final int position = i;
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			addView(tab);
		}
		viewPager.addOnPageChangeListener(this);
		// Marks the tab of the page already shown, since no page-change event fires for it.
		onPageSelected(viewPager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
			// Tab index equals page index because the tabs were added in page order.
			getChildAt(i).setBackgroundColor(i == position ? SELECTED_COLOR : Color.TRANSPARENT);
		}
	}
}
