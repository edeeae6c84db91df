/*
 * Stand-in for the maker's helper library lib.core.app.common, which no registry serves: a small
 * working replacement with only the members that the app calls. Values live in the default shared
 * preferences, the store where the service writes "tools_capture".
 */
package lib.core.app.common.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsHelper {
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }
}
