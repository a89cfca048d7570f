/*
 * Sends each event to the Android error log under its category tag, as action and label.
 */
package la.bible.lsg.naviguetselop;

import android.content.Context;
import android.util.Log;

public enum Logger {
    trendiMedite;

    public void logEvent(Context context, String category, String action, String label) {
        Log.e(category, action + ": " + label);
    }
}
