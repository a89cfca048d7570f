package la.bible.lsg;

import android.app.Application;

import app.db.BibleDatabase;

/**
 * The app's Application: prepares the database at start and holds the state that BibleDatabase
 * shares with the screens.
 */
public class DefaillPerse extends Application {

    public static String textMode;
    public static int blessRetries;
    public static boolean databaseReady;

    @Override
    public void onCreate() {
        super.onCreate();
        BibleDatabase.getInstance(this).initDatabase();
    }
}
