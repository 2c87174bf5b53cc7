// Stand-in for android.support.v4.app.Fragment of the Android support library (revision 23 or
// later), which no registry here serves: the members the app calls. Its view is made and dropped by
// FragmentPagerAdapter, the only host of fragments in this app.
package android.support.v4.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private FragmentActivity mActivity;
    private Bundle mArguments;
    private View mView;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * Throws NullPointerException before performCreateView; the library throws
     * IllegalStateException when unattached.
     */
    public final Resources getResources() {
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return mActivity.getString(resId);
    }

    public View getView() {
        return mView;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onDestroyView() {
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    View performCreateView(FragmentActivity activity, ViewGroup container) {
        mActivity = activity;
        mView = onCreateView(LayoutInflater.from(activity), container, null);
        return mView;
    }

    void performDestroyView() {
        onDestroyView();
        mView = null;
    }
}
