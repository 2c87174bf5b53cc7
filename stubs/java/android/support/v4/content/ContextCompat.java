// Stand-in for android.support.v4.content.ContextCompat of the Android support library (revision 23
// or later), which no registry here serves: the members the app calls, answered by the framework.
package android.support.v4.content;

import android.content.Context;

/**
 * Calls API 23 members directly; the library also serves lower levels.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
