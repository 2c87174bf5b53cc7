// Stand-in for android.support.v4.app.FragmentPagerAdapter of the Android support library (revision
// 23 or later), which no registry here serves. Each page is the fragment that getItem makes; its
// view is put in the pager when the pager asks for the page and taken out when the page is dropped.
// Only the primary page is told it is visible to the user.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager mFragmentManager;
    private Fragment mCurrentPrimaryItem;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // Makes a new fragment every time; the library reuses the one already added for this
        // position.
        Fragment fragment = getItem(position);
        fragment.setUserVisibleHint(false);
        View view = fragment.performCreateView(mFragmentManager.mActivity, container);
        if (view != null) container.addView(view);
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.getView() != null) container.removeView(fragment.getView());
        if (fragment == mCurrentPrimaryItem) mCurrentPrimaryItem = null;
        fragment.performDestroyView();
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) mCurrentPrimaryItem.setUserVisibleHint(false);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
