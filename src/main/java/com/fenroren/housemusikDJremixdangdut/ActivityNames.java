package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at index of R.array.activity_000_classes (class names relative to
     * the package), or the app name for an index that names no known activity.
     */
    public static String getTitle(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < names.length)
                && Audio268944.class.getName().equals(context.getPackageName() + "." + names[index]))
            return context.getString(R.string.Audio268944_activity_title);
        return context.getString(R.string.app_name);
    }
}
