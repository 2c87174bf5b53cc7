// Stand-in for android.support.v4.app.FragmentActivity of the Android support library (revision 23
// or later), which no registry here serves: an Activity that hands out its support FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager mFragments;

    public FragmentManager getSupportFragmentManager() {
        if (mFragments == null) mFragments = new FragmentManager(this);
        return mFragments;
    }
}
