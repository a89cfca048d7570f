package la.bible.lsg.naviguetselop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public enum Prefs {
    trendiMedite;

    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * In the "DEFAULT" mode, the only one there is, the text shows as it is stored.
     */
    public String formatText(String text, String mode) {
        return text;
    }

    /**
     * Writes a date stored as yyyy-MM-dd HH:mm:ss in the device's locale; one that does not parse
     * comes back as it is.
     */
    public String formatDate(String date) {
        try {
            return DateFormat.getDateTimeInstance().format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
