// Stand-in for android.support.v4.view.ViewPager of the Android support library (revision 23 or
// later), which no registry here serves: the members the app and its tab strip call. It keeps the
// pages within the offscreen limit of the current one, made and dropped through the adapter, shows
// the current page, and runs the page transformer over the kept pages whenever the page changes.
// As in the library, the first pages are made when the pager is first measured. Pages change
// through setCurrentItem; there is no swipe.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private FragmentPagerAdapter mAdapter;
    private PageTransformer mPageTransformer;
    private final SparseArray<Object> mItems = new SparseArray<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private boolean mFirstLayout = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        mAdapter = adapter;
        mCurItem = 0;
        if (mFirstLayout) requestLayout(); else populate();
    }

    public FragmentPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(limit, 1);
        if (!mFirstLayout) populate();
    }

    /**
     * reverseDrawingOrder is ignored; the library uses it for drawing order.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mPageTransformer = transformer;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        // Out-of-range items are ignored here; the library clamps them to the first or last page.
        if (mAdapter == null || item < 0 || item >= mAdapter.getCount() || item == mCurItem) return;
        mCurItem = item;
        populate();
        for (OnPageChangeListener listener : mListeners) listener.onPageSelected(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFirstLayout) {
            mFirstLayout = false;
            populate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void populate() {
        if (mAdapter == null) return;
        int first = Math.max(0, mCurItem - mOffscreenPageLimit);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            int position = mItems.keyAt(i);
            if (position < first || position > last) {
                mAdapter.destroyItem(this, position, mItems.valueAt(i));
                mItems.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (mItems.get(position) == null) mItems.put(position, mAdapter.instantiateItem(this, position));
        }
        if (mItems.get(mCurItem) == null) return;
        mAdapter.setPrimaryItem(this, mCurItem, mItems.get(mCurItem));
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            for (int j = 0; j < mItems.size(); j++) {
                if (mAdapter.isViewFromObject(page, mItems.valueAt(j))) {
                    int offset = mItems.keyAt(j) - mCurItem;
                    // Pages other than the current one are hidden, not laid beside it as in the
                    // library.
                    page.setVisibility(offset == 0 ? VISIBLE : GONE);
                    if (mPageTransformer != null) mPageTransformer.transformPage(page, offset);
                }
            }
        }
    }
}
