// Stand-in for android.support.v7.preference.PreferenceManager (support library), with the
// members the app calls: the default SharedPreferences (the platform's) and the
// inflation of a preferences XML.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The current preference screen. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates a preferences XML: a PreferenceScreen root whose child elements are preferences
     * (ListPreference, or a plain Preference row for any other element), read from their android:
     * attributes. They are added to root, or to a new screen when root is null; that screen is
     * returned.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = (root != null) ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG || parser.getDepth() != 2) {
                    continue;
                }
                CharSequence key = getText(context, parser, "key");
                CharSequence title = getText(context, parser, "title");
                CharSequence summary = getText(context, parser, "summary");
                String keyString = (key != null) ? key.toString() : null;
                if ("ListPreference".equals(parser.getName())) {
                    CharSequence defaultValue = getText(context, parser, "defaultValue");
                    screen.add(new ListPreference(context, keyString, title, summary,
                            getTextArray(context, parser, "entries"),
                            getTextArray(context, parser, "entryValues"),
                            (defaultValue != null) ? defaultValue.toString() : null,
                            getText(context, parser, "dialogTitle")));
                } else {
                    screen.add(new Preference(context, keyString, title, summary));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot read preferences XML: " + e.getMessage(), e);
        } finally {
            parser.close();
        }
        return screen;
    }

    /** An android: attribute as text; an @string reference is resolved. Null when absent. */
    private static CharSequence getText(Context context, XmlResourceParser parser, String name) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return (resId != 0) ? context.getText(resId) : parser.getAttributeValue(ANDROID_NS, name);
    }

    /** An android: attribute naming an @array resource; null when absent. */
    private static CharSequence[] getTextArray(Context context, XmlResourceParser parser, String name) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return (resId != 0) ? context.getResources().getTextArray(resId) : null;
    }
}
