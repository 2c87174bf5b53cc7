// Stand-in for android.support.v4.app.FragmentManager of the Android support library (revision 23
// or later), which no registry here serves. It only ties the fragments of a pager to their activity.
package android.support.v4.app;

public class FragmentManager {
    final FragmentActivity mActivity;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }
}
