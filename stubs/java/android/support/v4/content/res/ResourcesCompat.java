// Stand-in for android.support.v4.content.res.ResourcesCompat of the Android support library
// (revision 23 or later), which no registry here serves: the member the app calls, answered by the
// framework.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Needs API 21; the library also serves lower levels.
 */
public class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
