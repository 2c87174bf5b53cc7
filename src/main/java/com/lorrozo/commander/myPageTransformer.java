package com.lorrozo.commander;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page out as it moves away from the centre, so pages cross-fade as the pager turns.
 */
public class myPageTransformer implements ViewPager.PageTransformer {
	public void transformPage(View page, float position) {
		// Position 0 is fully shown, plus or minus 0.5 is half faded, and plus or minus 1 or
		// beyond is fully clear.
		page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
	}
}
