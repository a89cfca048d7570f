/*
 * Serves a prebuilt SQLite Bible database that ships in the app's assets. On first run the asset
 * file is copied into the databases folder, and the class then answers verse, chapter, book, note,
 * commentary, subheading and "bless" queries over one shared SQLiteDatabase handle. initDatabase
 * either marks the database ready at once or runs CopyTask in the background, which copies the
 * asset file or applies the bless-table script from bless.sql and then sets the readiness flags.
 * openDb and closeDb keep a reference count on the shared handle and must be called in pairs.
 * Several query methods use the handle directly and need it open already, while the book lookup
 * helpers open it themselves and cache their results in SharedPreferences.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;
import la.bible.lsg.DefaillPerse;
import la.bible.lsg.R;
import la.bible.lsg.naviguetselop.Logger;
import la.bible.lsg.naviguetselop.Prefs;

/**
 * Singleton helper around bible.db; the schema comes from the copied asset and from applyUpgrade,
 * not from SQLiteOpenHelper callbacks.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and kept for the life of the process.
     */
    private static BibleDatabase instance;
    private final Prefs prefsHelper = Prefs.trendiMedite;
    private final Logger logger = Logger.trendiMedite;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Copy of the "isUpgraded" preference, read in the constructor and reread by applyUpgrade and
     * getBlessedVerses; initDatabase uses the value read at construction.
     */
    private boolean upgraded;
    /**
     * Shared handle for every query; it stays null until openDb first succeeds.
     */
    private SQLiteDatabase db;
    /**
     * Number of openDb calls not yet matched by closeDb. Only the step from 0 to 1 opens the file
     * and only the step back to 0 closes it: openDb, openDb, closeDb leaves the handle open with a
     * count of 1.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Registers the name "bible.db" at version 1. It then loads the preferences and copies the
     * stored text mode ("rjapportJours", default "DEFAULT") into the static DefaillPerse.textMode
     * that every formatText call below reads.
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = prefsHelper.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        DefaillPerse.textMode = prefs.getString("rjapportJours", "DEFAULT");
        // Creates the databases folder, which copyDatabaseFromAssets writes into.
        context.getDatabasePath("bible.db");
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the context from the first
     * call is kept and later contexts are ignored.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Left empty because the class opens the file through SQLiteDatabase.openDatabase, not through
     * the helper's getters.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty; the only schema change is the bless table added by applyUpgrade, which is gated
     * by a preference flag rather than the helper version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Copies the asset bible.db byte for byte over the target file in 1 KB chunks. An IOException
     * is logged and then rethrown as an Error, which ends the background task that called it.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream myInput = context.getAssets().open("bible.db");
            OutputStream myOutput = new FileOutputStream("data/data/la.bible.lsg/databases/bible.db");
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop stops there.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Decodes the whole stream as UTF-8 into one String for applyUpgrade. The input stream is
     * closed in finally, so it is closed even when a read fails.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Runs only while the "isUpgraded" preference is false. It opens the handle, creates the bless
     * table and executes bless.sql one line per execSQL call inside a single transaction, then
     * commits, closes the handle and sets the flag.
     */
    private void applyUpgrade() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDb();
                // Starts the transaction in IMMEDIATE mode, so the write lock is taken at once
                // while readers can still read under the WAL journal that openDb sets.
                db.beginTransactionNonExclusive();
                // getBlessedVerses reads this table by column position (0 id, 1 book, 2 chapter, 3
                // verse, 4 sent), so the column order must stay as written.
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                InputStream is = context.getResources().getAssets().open("bless.sql");
                String scriptAsString = readStream(is);
                // Scanner splits the script on line breaks, so each line of bless.sql must hold
                // one complete statement.
                Scanner s = new Scanner(scriptAsString);
                while (s.hasNextLine()) {
                    final String line = s.nextLine();
                    db.execSQL(line);
                }
                s.close();

            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                closeDb();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Returns true only when the database file exists as a regular file and opens read-write. A
     * missing file or an SQLiteException gives false. As a side effect it sets the locale, locking
     * and user version 1 on the file, then closes its own handle.
     */
    private boolean isDatabaseReady() {
        SQLiteDatabase checkDb = null;
        try {
            File dbFile = new File("data/data/la.bible.lsg/databases/bible.db");
            if (!dbFile.exists() || dbFile.isDirectory()) {
                return false;
            }
            checkDb = SQLiteDatabase.openDatabase("data/data/la.bible.lsg/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
            checkDb.setLocale(Locale.getDefault());
            checkDb.setLockingEnabled(true);
            checkDb.setVersion(1);
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDb != null) {
            checkDb.close();
        }
        return checkDb != null;
    }

    /**
     * Returns every verse whose bis flag is 1, with the cursor on its first row; the caller closes
     * it. The shared handle must already be open.
     */
    public Cursor getBisVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "bis = 1";
        Cursor c = db.query("versiculos", columns, selection, null, null, null, null);
        if (null != c) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Matches any nonzero mark, that is, any colour that toggleMark has stored.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "mark != 0";
        Cursor c = db.query("versiculos", columns, selection, null, null, null, null);
        if (null != c) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Picks one bless row, looks up its verse and returns five strings: verse number, libros id,
     * chapter, book name and formatted text. It then increments the row's sent count so that
     * rarely shown rows come first next time. The list is empty when the handle is null or nothing
     * was found.
     */
    public ArrayList<String> getBlessedVerses() {
        ArrayList<String> voData = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (db != null) {
            if (upgraded && tableExists(db, "bless")) {
                Cursor c = null;
                try {
                    // Orders by the smallest sent count and breaks ties at random: with rows whose
                    // sent values are 0, 0 and 1, one of the two zero rows is chosen and its count
                    // becomes 1.
                    c = db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (c != null && c.moveToFirst()) {
                        // The bless book column holds a book number, which getVerse turns into a
                        // libros id through getBookId.
                        Cursor voCursor = getVerse(c.getInt(1), c.getInt(2), c.getInt(3));
                        if (voCursor != null && voCursor.moveToFirst()) {
                            voData.add(voCursor.getString(voCursor.getColumnIndexOrThrow("numero")));
                            voData.add(voCursor.getString(voCursor.getColumnIndexOrThrow("libro")));
                            voData.add(voCursor.getString(voCursor.getColumnIndexOrThrow("capitulo")));
                            // libro holds the libros _id, so the name is looked up by id rather
                            // than by book number.
                            voData.add(getBookNameById(Integer.parseInt(voCursor.getString(voCursor.getColumnIndexOrThrow("libro")))));
                            voData.add(prefsHelper.formatText(voCursor.getString(voCursor.getColumnIndexOrThrow("texto")), DefaillPerse.textMode));
                            ContentValues cv = new ContentValues();
                            // Column 4 is sent; the new value is written back by row id in its own
                            // transaction.
                            cv.put("sent", c.getInt(4) + 1);
                            String whereClause = "id=?";
                            String[] whereArgs = new String[]{
                                    String.valueOf(c.getInt(0))
                            };
                            try {
                                db.beginTransaction();
                                db.update("bless", cv, whereClause, whereArgs);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                        if (null != voCursor) {
                            voCursor.close();
                        }
                    }
                    if (null != c) {
                        c.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Retries recursively while the static DefaillPerse.blessRetries, incremented
                // before the comparison, stays below 10. A counter at 9 becomes 10 and stops
                // further retries. This method never resets it, so the cap also spans later calls.
                if (voData.isEmpty() && ++DefaillPerse.blessRetries < 10) {
                    voData = getBlessedVerses();
                }
            } else {
                // Reached when the upgrade flag is false or the table is missing. Only a missing
                // table triggers applyUpgrade, and this call still returns an empty list.
                if (!tableExists(db, "bless")) {
                    applyUpgrade();
                }
            }
        }
        return voData;
    }

    /**
     * Same as the other verse queries but without the mark column; the id is placed straight into
     * the selection.
     */
    public Cursor getVerseById(int id) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String selection = "_id = " + id;
        Cursor c = db.query("versiculos", columns, selection, null, null, null, null);
        if (null != c) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * versiculos.libro stores the libros _id, so the book number is translated first. A number
     * that getBookId cannot resolve gives id 0.
     */
    public Cursor getVerse(int bookNumber, int capitulo, int voNum) {
        final int bookId = getBookId(bookNumber);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bookId + " AND capitulo = " + capitulo + " AND numero = " + voNum;
        Cursor c = db.query("versiculos", columns, selection, null, null, null, null);
        if (null != c) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns the libros _id for a book number, cached under "brtbigDeroute_" plus the number. A
     * stored 0 counts as not cached, so an unknown book is queried again on every call. A handle
     * opened here is left open for later calls.
     */
    public int getBookId(int bn) {
        int id = prefs.getInt("brtbigDeroute_" + bn, 0);
        if (0 == id) {
            if (null == db || !db.isOpen()) {
                openDb();
            }
            if (null != db && db.isOpen()) {
                String selectQuery = "SELECT _id FROM libros WHERE book_number = " + bn;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    prefs.edit().putInt("brtbigDeroute_" + bn, id).apply();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Counts the distinct capitulo values for a libros id and caches the result under
     * "lbannieVigueu_" plus the id. A book with rows in 50 chapters stores 50, while 0 is never
     * cached.
     */
    public int getChapterCount(int bId) {
        int count = prefs.getInt("lbannieVigueu_" + bId, 0);
        if (0 == count) {
            if (null == db || !db.isOpen()) {
                openDb();
            }
            if (null != db && db.isOpen()) {
                String selectQuery = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bId;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    prefs.edit().putInt("lbannieVigueu_" + bId, count).apply();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Groups by capitulo so each chapter yields one row; the _id in each row is taken from one
     * verse of that chapter, as SQLite picks it.
     */
    public Cursor getChaptersByBook(int bId) {
        String[] columns = {"_id", "capitulo"};
        String selection = "libro = " + bId;
        Cursor c = db.query("versiculos", columns, selection, null, "capitulo", null, null, null);
        if (null != c) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Builds an in-memory cursor of notes joined to their verses. For each note, in _id order, it
     * fetches the verse through getVerse, which takes a book number, and appends the verse columns
     * plus the note text and date. Each note must point at an existing verse, because the verse
     * cursor is read without a row check.
     */
    public Cursor getNotesCursor() {
        Cursor vCursor = null;
        MatrixCursor voCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor c = db.query("notas", columns, null, null, null, null, "_id");
        if (null != c) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                vCursor = getVerse(c.getInt(c.getColumnIndexOrThrow("book_number")), c.getInt(c.getColumnIndexOrThrow("chapter")), c.getInt(c.getColumnIndexOrThrow("verse")));
                int _id = vCursor.getInt(vCursor.getColumnIndexOrThrow("_id"));
                int numero = vCursor.getInt(vCursor.getColumnIndexOrThrow("numero"));
                int capitulo = vCursor.getInt(vCursor.getColumnIndexOrThrow("capitulo"));
                int libro = vCursor.getInt(vCursor.getColumnIndexOrThrow("libro"));
                String texto = vCursor.getString(vCursor.getColumnIndexOrThrow("texto"));
                int bis = vCursor.getInt(vCursor.getColumnIndexOrThrow("bis"));
                int mark = vCursor.getInt(vCursor.getColumnIndexOrThrow("mark"));
                // formatDate rewrites the stored date, and the result is wrapped in parentheses
                // for display.
                String noteDate = "(" + prefsHelper.formatDate(c.getString(c.getColumnIndexOrThrow("date"))) + ")";
                voCursor.addRow(new Object[]{_id, numero, capitulo, libro, texto, bis, mark, c.getString(c.getColumnIndexOrThrow("text")), noteDate});
                vCursor.close();
                c.moveToNext();
            }
            c.close();
        }

        return voCursor;
    }

    /**
     * The bn argument is compared with libro directly, so it is a libros id here. Rows are copied
     * into a MatrixCursor with texto passed through formatText, so the database cursor can be
     * closed. The returned cursor is not moved to its first row.
     */
    public Cursor getChapterVerses(int bn, int capitulo) {
        // Reloads the preferences before formatting.
        prefs = prefsHelper.getPreferences(context);
        MatrixCursor voCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bn + " AND capitulo = " + capitulo;
        Cursor c = db.query("versiculos", columns, selection, null, null, null, null);
        if (null != c) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String currentText = prefsHelper.formatText(c.getString(c.getColumnIndexOrThrow("texto")), DefaillPerse.textMode);
                int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int numero = c.getInt(c.getColumnIndexOrThrow("numero"));
                int capitulo1 = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int libro = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                voCursor.addRow(new Object[]{_id, numero, capitulo1, libro, currentText, bis, mark});
                c.moveToNext();
            }
            c.close();
        }
        return voCursor;
    }

    /**
     * Looks up a name by book number and caches it, already formatted, under "mjusquicSeloig_". A
     * cached name keeps the text mode that was active when it was stored. It returns null when the
     * book is unknown.
     */
    public String getBookName(int bn) {
        String name = prefs.getString("mjusquicSeloig_" + bn, null);
        if (null == name) {
            if (null == db || !db.isOpen()) {
                openDb();
            }
            if (null != db && db.isOpen()) {
                String selectQuery = "SELECT nombre FROM libros WHERE book_number = " + bn;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = prefsHelper.formatText(cursor.getString(0), DefaillPerse.textMode);
                    prefs.edit().putString("mjusquicSeloig_" + bn, name).apply();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Same as getBookName but keyed by the libros _id, with "ncircuJosaph_" as the cache prefix.
     */
    public String getBookNameById(int bId) {
        String name = prefs.getString("ncircuJosaph_" + bId, null);
        if (null == name) {
            if (null == db || !db.isOpen()) {
                openDb();
            }
            if (null != db && db.isOpen()) {
                String selectQuery = "SELECT nombre FROM libros WHERE _id = " + bId;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = prefsHelper.formatText(cursor.getString(0), DefaillPerse.textMode);
                    prefs.edit().putString("ncircuJosaph_" + bId, name).apply();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Inverse of getBookId: returns the book number for a libros _id, cached under
     * "rdeviendEffraye_", with 0 meaning not found or not cached.
     */
    public int getBookNumber(int bId) {
        int bn = prefs.getInt("rdeviendEffraye_" + bId, 0);
        if (0 == bn) {
            if (null == db || !db.isOpen()) {
                openDb();
            }
            if (null != db && db.isOpen()) {
                String selectQuery = "SELECT book_number FROM libros WHERE _id = " + bId;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bn = cursor.getInt(0);
                    prefs.edit().putInt("rdeviendEffraye_" + bId, bn).apply();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return bn;
    }

    /**
     * Counts distinct libros ids, giving 0 when the handle is null. CopyTask calls it to store
     * "bookTotal".
     */
    public int countBooks() {
        int count = 0;
        if (null != db) {
            String selectQuery = "SELECT count(DISTINCT _id) FROM libros";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns libros rows whose _id lies in the inclusive range, so 1 to 39 yields up to 39 rows.
     * It opens the handle if needed and returns null if opening fails.
     */
    public Cursor getBooksRange(int first, int last) {
        Cursor c = null;
        String[] columns = {"_id", "nombre"};
        String selection = "_id BETWEEN " + first + " AND " + last;
        if (null != db && db.isOpen()) {
            c = db.query("libros", columns, selection, null, null, null, null);
            if (null != c) {
                c.moveToFirst();
            }
        } else {
            if (null == db || !db.isOpen()) {
                openDb();
                if (null != db && db.isOpen()) {
                    c = db.query("libros", columns, selection, null, null, null, null);
                    if (null != c) {
                        c.moveToFirst();
                    }
                }
            }
        }
        return c;
    }

    /**
     * Returns "text|date|_id" for the note on a verse, or null when there is none. A note with
     * text Amen and id 7 comes back as Amen, the date and 7 joined by pipes.
     */
    public String getNoteText(int bn, int cn, int vn) {
        String text = null;
        String selectQuery = "SELECT _id,text,date FROM notas WHERE book_number = " + bn
                + " AND chapter = " + cn + " AND verse = " + vn;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            text = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (null != cursor) {
            cursor.close();
        }
        return text;
    }

    /**
     * Returns null when the comentarios table is absent. Otherwise it takes the first commentary
     * whose range starts at the given chapter and verse, formatted.
     */
    public String getCommentary(int bn, int cn, int vn) {
        String text = null;
        boolean hasComTbl = tableExists(db, "comentarios");
        if (hasComTbl) {
            String selectQuery = "SELECT text FROM comentarios WHERE book_number = " + bn
                    + " AND chapter_number_from = " + cn + " AND verse_number_from = " + vn;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                text = prefsHelper.formatText(cursor.getString(0), DefaillPerse.textMode);
            }
            if (null != cursor) {
                cursor.close();
            }
        }
        return text;
    }

    public String getSubheading(int bn, int cn, int vn) {
        // Creates the table when missing so the query below can run on a database without it; a
        // fresh empty table gives null.
        db.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String text = null;
        String selectQuery = "SELECT subheading FROM cabezales WHERE book_number = " + bn
                + " AND chapter = " + cn + " AND verse = " + vn;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            text = prefsHelper.formatText(cursor.getString(0), DefaillPerse.textMode);
        }
        if (null != cursor) {
            cursor.close();
        }
        return text;
    }

    /**
     * Returns 0 when no note exists; saveNote relies on that value to choose between insert and
     * update.
     */
    public int findNoteId(int bn, int cn, int vn) {
        int id = 0;
        String selectQuery = "SELECT _id FROM notas WHERE book_number = " + bn
                + " AND chapter = " + cn + " AND verse = " + vn;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        if (null != cursor) {
            cursor.close();
        }
        return id;
    }

    /**
     * Reads the current bis flag, writes the opposite value and returns true when the flag was
     * set. An unknown id reads as not bis, and the update then matches no row.
     */
    public boolean toggleBis(String verseId) {
        ContentValues cv = new ContentValues();
        boolean marked = false;
        if (isBis(verseId)) {
            cv.put("bis", "0");
        } else {
            cv.put("bis", "1");
            marked = true;
        }
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                verseId
        };
        try {
            db.beginTransaction();
            db.update("versiculos", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return marked;
    }

    /**
     * Returns true only when a colour was stored.
     */
    public boolean toggleMark(String verseId, int color) {
        ContentValues cv = new ContentValues();
        boolean marked = false;
        // A verse marked in any colour is cleared; an unmarked one gets the given colour.
        if (isMarked(verseId)) {
            cv.put("mark", "0");
        } else {
            cv.put("mark", color);
            marked = true;
        }
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                verseId
        };
        try {
            db.beginTransaction();
            db.update("versiculos", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return marked;
    }

    /**
     * Compares the text form of the column with "1"; an unknown id gives false.
     */
    public boolean isBis(String verseId) {
        boolean isBis = false;
        String[] columns = {"bis"};
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                verseId
        };
        Cursor c = db.query("versiculos", columns, whereClause, whereArgs, null, null, null);
        if (null != c && c.moveToFirst()) {
            if (c.getString(0).equals("1")) {
                isBis = true;
            }
        }
        if (null != c)
            c.close();
        return isBis;
    }

    /**
     * Any stored value other than "0" counts as marked; an unknown id gives false.
     */
    public boolean isMarked(String verseId) {
        boolean marked = false;
        String[] columns = {"mark"};
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                verseId
        };
        Cursor c = db.query("versiculos", columns, whereClause, whereArgs, null, null, null);
        if (null != c && c.moveToFirst()) {
            if (!c.getString(0).equals("0")) {
                marked = true;
            }
        }
        if (null != c)
            c.close();
        return marked;
    }

    /**
     * Inserts or updates the single note for a book, chapter and verse. Either way it stores the
     * text with a timestamp in yyyy-MM-dd HH:mm:ss, formatted in the default locale.
     */
    public void saveNote(int bn, int cn, int vn, String text) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        int id = findNoteId(bn, cn, vn);
        ContentValues cv = new ContentValues();
        cv.put("book_number", bn);
        cv.put("chapter", cn);
        cv.put("verse", vn);
        cv.put("text", text);
        cv.put("date", dateFormat.format(date));

        if (0 == id) {
            try {
                db.beginTransaction();
                db.insert("notas", null, cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            String whereClause = "_id = " + id;
            try {
                db.beginTransaction();
                db.update("notas", cv, whereClause, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes by the note's own _id, as returned inside getNoteText or by findNoteId.
     */
    public void deleteNote(int id) {
        String whereClause = "_id = " + id;
        try {
            db.beginTransaction();
            db.delete("notas", whereClause, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Highlights word in each verse of one chapter and returns only the verses that contain it.
     * The colours are masked to RGB hex, so 0xFFFFCC00 becomes "ffcc00".
     */
    public Cursor searchVerses(int bn, int cn, String word) {
        String fc = Integer.toHexString(ContextCompat.getColor(context, R.color.hrailleCavalie) & 0x00ffffff);
        String bc = Integer.toHexString(ContextCompat.getColor(context, R.color.cfaisaConce) & 0x00ffffff);
        MatrixCursor vCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        // The text from getChapterVerses is already formatted, so the search runs on the displayed
        // text.
        Cursor c = getChapterVerses(bn, cn);
        if (null != c) {
            c.moveToFirst();
            int resultCount = 0;
            while (!c.isAfterLast()) {
                String currentText = c.getString(c.getColumnIndexOrThrow("texto"));
                // word is matched literally and case-insensitively, so brackets and other special
                // characters are plain text; $0 puts the matched text back with its own case
                // inside the highlight markup.
                String newText = currentText.replaceAll("(?i)" + Pattern.quote(word), "<span style='background-color: #" + bc + "'><font color='#" + fc + "'>$0</font></span>");
                int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int numero = c.getInt(c.getColumnIndexOrThrow("numero"));
                int capitulo = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int libro = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));

                // Changed text means at least one match.
                if (!newText.equals(currentText)) {
                    vCursor.addRow(new Object[]{_id, numero, capitulo, libro, newText, bis, mark});
                    ++resultCount;
                }
                c.moveToNext();
            }
            // When nothing matched, the returned cursor is already closed, so callers must handle
            // a closed empty result.
            if (1 > resultCount) {
                vCursor.close();
            }
        }
        return vCursor;
    }

    /**
     * Only the first outstanding caller opens the file, in WAL mode. On failure the error is
     * logged and the count stays incremented, so closeDb still has to be called.
     */
    public void openDb() {
        if (openCount.incrementAndGet() == 1) {
            try {
                db = SQLiteDatabase.openDatabase("data/data/la.bible.lsg/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Closes the handle when the last outstanding caller releases it.
     */
    public void closeDb() {
        if (openCount.decrementAndGet() == 0) {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Checks sqlite_master through the given handle, not the field, so it works on any open
     * database.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        final String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public boolean isOpen() {
        if (null != db) {
            return db.isOpen();
        }
        return false;
    }

    /**
     * Closes the shared handle no matter what the open count is, then lets the helper close its
     * own.
     */
    @Override
    public synchronized void close() {
        if (null != db)
            db.close();
        super.close();
    }

    /**
     * With a usable file and the upgrade flag set, readiness is flagged at once on the calling
     * thread. Otherwise CopyTask copies or upgrades the file in the background first.
     */
    public void initDatabase() {
        if (isDatabaseReady() && upgraded) {
            prefs.edit().putBoolean("mchoisirRefuses", true).apply();
            DefaillPerse.databaseReady = true;
        } else {
            new CopyTask().execute();
        }
    }

    /**
     * Copies or upgrades the file off the main thread, then sets the readiness flags in
     * onPostExecute and stores the book count once.
     */
    private class CopyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A missing or unopenable file is replaced from the asset and marked upgraded without
            // running applyUpgrade.
            if (!isDatabaseReady()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyUpgrade();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prefs.edit().putBoolean("mchoisirRefuses", true).apply();
            DefaillPerse.databaseReady = true;
            // The book total is counted once; a stored 0 means it has not been computed yet.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDb();
                int books = countBooks();
                prefs.edit().putInt("bookTotal", books).apply();
                closeDb();
            }
        }
    }
}
