// Stand-in for android.support.v4.content.ContextCompat (support library): the platform's
// permission check.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
