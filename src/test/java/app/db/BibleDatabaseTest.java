/*
 * Checks BibleDatabase end to end against the real SQLite file prepared at start: book and chapter
 * lookups, verse reads, search highlighting, favourites, marks, notes, commentary, subheadings,
 * the verse of the day and connection counting. Each test waits in awaitStart for the start-up
 * flag and then works through the singleton. The query helper reads the file through its own
 * read-only connection, so results are checked apart from BibleDatabase. restart and dropInstance
 * reset the singleton field by reflection and the static flags on DefaillPerse, so onCreate runs
 * the start-up path again.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import la.bible.lsg.DefaillPerse;

/**
 * Each test begins with a first start of the app, booted by Robolectric from the manifest, on the
 * shipped bible.db; afterwards the app's static state and database file are cleared for the next.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    /**
     * The test opens and deletes the database file directly at this relative path, so it must
     * match where BibleDatabase keeps bible.db under the test runtime.
     */
    private static final String DB_PATH = "data/data/la.bible.lsg/databases/bible.db";

    private final Application app = RuntimeEnvironment.getApplication();
    private BibleDatabase database;

    @Before
    public void awaitStart() throws Exception {
        // Waiting before taking the instance means every test sees the finished copy and the flags
        // it sets.
        awaitReady();
        database = BibleDatabase.getInstance(app);
    }

    @After
    public void clearApp() throws Exception {
        // Closing the singleton first releases the connection before its files go; deleting the
        // WAL, shared-memory and journal files too keeps a leftover log from being applied to the
        // next test's fresh copy.
        dropInstance();
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            new File(DB_PATH + suffix).delete();
        }
    }

    @Test
    public void firstStartCopiesTheDatabaseAndSetsTheFlags() {
        // The static flags below are only meaningful if the manifest's Application class ran its
        // onCreate.
        assertTrue(app instanceof DefaillPerse);
        assertTrue(DefaillPerse.databaseReady);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("mchoisirRefuses", false));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        // The shipped file holds all 66 books, and the first start records that total in the
        // preferences.
        assertEquals(66, prefs.getInt("bookTotal", 0));
        assertEquals("6", query("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN"
                + " ('libros', 'versiculos', 'notas', 'comentarios', 'cabezales', 'bless')"));
        // The shipped versiculos table has only 14 rows, which the verse ids and counts in later
        // tests rely on.
        assertEquals("14", query("SELECT count(*) FROM versiculos"));
    }

    @Test
    public void upgradeOfAnOlderInstallFillsBlessOnce() throws Exception {
        // Simulates an older install: without the bless table and with isUpgraded cleared, the
        // next start must take the upgrade path.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE bless");
        old.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isUpgraded", false).commit();
        // Counts the lines of the bless.sql asset, since the upgrade is expected to add one bless
        // row per script line.
        int scriptLines = 0;
        Scanner script = new Scanner(app.getAssets().open("bless.sql"), "UTF-8");
        while (script.hasNextLine()) {
            script.nextLine();
            scriptLines++;
        }
        script.close();

        restart();
        assertEquals(String.valueOf(scriptLines), query("SELECT count(*) FROM bless"));
        database.openDb();
        // The verse of the day comes back as five fields once bless is filled.
        assertEquals(5, database.getBlessedVerses().size());
        database.closeDb();

        // The first restart set isUpgraded again, so a second start must leave the row count
        // unchanged rather than running the script twice.
        restart();
        assertEquals(String.valueOf(scriptLines), query("SELECT count(*) FROM bless"));
    }

    @Test
    public void booksMapBothWays() {
        database.openDb();
        assertEquals(66, database.countBooks());
        // getString is read without moveToFirst, so getBooksRange returns a cursor already on its
        // first row; column 1 holds the name.
        Cursor oldTestament = database.getBooksRange(1, 39);
        assertEquals(39, oldTestament.getCount());
        assertEquals("Genèse", oldTestament.getString(1));
        oldTestament.moveToLast();
        assertEquals("Malachie", oldTestament.getString(1));
        oldTestament.close();
        // Books have two numbers, an id and a number ten times it, for example 43 and 430; unknown
        // ones give 0 or null.
        assertEquals("Jean", database.getBookName(430));
        assertEquals("Jean", database.getBookNameById(43));
        assertEquals(43, database.getBookId(430));
        assertEquals(430, database.getBookNumber(43));
        assertEquals(0, database.getBookId(999));
        assertEquals(0, database.getBookNumber(99));
        assertNull(database.getBookName(999));
        assertNull(database.getBookNameById(99));
    }

    @Test
    public void chaptersOfABookWithTwo() {
        database.openDb();
        // Book id 1 has two chapters in the shipped file, and column 1 of the chapter cursor holds
        // the chapter number.
        assertEquals(2, database.getChapterCount(1));
        Cursor chapters = database.getChaptersByBook(1);
        assertEquals(2, chapters.getCount());
        assertEquals(1, chapters.getInt(1));
        chapters.moveToNext();
        assertEquals(2, chapters.getInt(1));
        chapters.close();
    }

    @Test
    public void readsAChapterAndSingleVerses() {
        database.openDb();
        Cursor chapter = database.getChapterVerses(1, 2);
        assertEquals(3, chapter.getCount());
        // The loop begins with moveToNext, so getChapterVerses returns a cursor before its first
        // row, unlike getBooksRange; the three verses must come in order 1, 2, 3.
        for (int numero = 1; chapter.moveToNext(); numero++) {
            assertEquals(numero, chapter.getInt(chapter.getColumnIndexOrThrow("numero")));
        }
        chapter.moveToFirst();
        assertTrue(chapter.getString(chapter.getColumnIndexOrThrow("texto")).startsWith("Ainsi furent achevés"));
        chapter.close();

        // getVerse takes the book number (190) while the libro column stores the id (19); this
        // cursor is already on its row.
        Cursor verse = database.getVerse(190, 23, 1);
        assertEquals(19, verse.getInt(verse.getColumnIndexOrThrow("libro")));
        assertTrue(verse.getString(verse.getColumnIndexOrThrow("texto")).startsWith("Cantique de David."));
        verse.close();

        // Verse id 13 resolves to book id 43, chapter 3, verse 16.
        Cursor byId = database.getVerseById(13);
        assertEquals(43, byId.getInt(byId.getColumnIndexOrThrow("libro")));
        assertEquals(3, byId.getInt(byId.getColumnIndexOrThrow("capitulo")));
        assertEquals(16, byId.getInt(byId.getColumnIndexOrThrow("numero")));
        byId.close();
    }

    @Test
    public void searchHighlightsMatchesInAChapter() {
        database.openDb();
        // The upper-case term still matches, and the match is wrapped in highlight markup keeping
        // the stored lower-case text; verses 1 and 2 of book 1, chapter 1 both contain it.
        Cursor found = database.searchVerses(1, 1, "TERRE");
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("Au commencement, Dieu créa les cieux et la <span style='background-color: #fff59d'>"
                + "<font color='#1a237e'>terre</font></span>.", found.getString(found.getColumnIndexOrThrow("texto")));
        found.moveToNext();
        assertEquals(2, found.getInt(found.getColumnIndexOrThrow("numero")));
        found.close();
        // With no match, or with a term holding an unbalanced parenthesis, the caller gets a
        // closed cursor instead of an exception.
        assertTrue(database.searchVerses(1, 1, "pharaon").isClosed());
        assertTrue(database.searchVerses(1, 1, "terre (").isClosed());
    }

    @Test
    public void favouriteTogglesOnAndOff() {
        database.openDb();
        // toggleBis takes the verse id as a string and returns the new state: true on adding,
        // false on removing.
        assertTrue(database.toggleBis("13"));
        assertTrue(database.isBis("13"));
        Cursor favourites = database.getBisVerses();
        assertEquals(1, favourites.getCount());
        // Column 0 of the favourites cursor is the verse id.
        assertEquals(13, favourites.getInt(0));
        favourites.close();
        assertFalse(database.toggleBis("13"));
        assertFalse(database.isBis("13"));
        assertEquals(0, database.getBisVerses().getCount());
    }

    @Test
    public void markOfAnyColourTogglesOnAndOff() {
        database.openDb();
        // The mark stores its colour, here 3; toggling again with the same colour removes it.
        assertTrue(database.toggleMark("1", 3));
        assertTrue(database.isMarked("1"));
        Cursor marked = database.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(3, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        marked.close();
        assertFalse(database.toggleMark("1", 3));
        assertFalse(database.isMarked("1"));
        assertEquals(0, database.getMarkedVerses().getCount());
    }

    @Test
    public void noteIsSavedOncePerVerseListedAndDeleted() throws Exception {
        database.openDb();
        // With no note, the text is null and the id is 0.
        assertNull(database.getNoteText(10, 1, 1));
        assertEquals(0, database.findNoteId(10, 1, 1));
        database.saveNote(10, 1, 1, "Premier");
        // Saving twice for the same verse replaces the text, so one note remains per verse.
        database.saveNote(10, 1, 1, "Second");
        int id = database.findNoteId(10, 1, 1);
        // getNoteText returns text, stored date and note id joined by pipes, the date in
        // yyyy-MM-dd HH:mm:ss form.
        String[] note = database.getNoteText(10, 1, 1).split("\\|");
        assertEquals("Second", note[0]);
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = database.getNotesCursor();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        assertEquals("Au commencement, Dieu créa les cieux et la terre.", notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("Second", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // The list shows the stored date in the device locale's date-and-time style, wrapped in
        // parentheses.
        String date = DateFormat.getDateTimeInstance().format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(note[1]));
        assertEquals("(" + date + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
        notes.close();

        database.deleteNote(id);
        assertEquals(0, database.findNoteId(10, 1, 1));
        assertEquals(0, database.getNotesCursor().getCount());
    }

    @Test
    public void commentaryOfAVerse() {
        database.openDb();
        // Commentary is looked up by book number, chapter and verse; a verse without one gives
        // null.
        assertTrue(database.getCommentary(430, 3, 16).startsWith("L'amour de Dieu"));
        assertNull(database.getCommentary(430, 3, 17));
    }

    @Test
    public void subheadingOfAVerse() {
        database.openDb();
        // Subheadings also take the book number, here 10 for book id 1.
        assertEquals("Le septième jour", database.getSubheading(10, 2, 1));
        assertNull(database.getSubheading(10, 2, 2));
    }

    @Test
    public void verseOfTheDayIsCountedAndNotRepeated() {
        database.openDb();
        // The list holds verse, book id, chapter, book name and verse text, at indexes 0 to 4.
        ArrayList<String> first = database.getBlessedVerses();
        assertEquals(5, first.size());
        int libro = Integer.parseInt(first.get(1));
        assertEquals(database.getBookNameById(libro), first.get(3));
        // The bless table keys rows by book number, so id 43 would appear as 430, and the chosen
        // row is marked sent.
        assertEquals(database.getBookNumber(libro) + " " + first.get(2) + " " + first.get(0),
                query("SELECT book || ' ' || chapter || ' ' || verse FROM bless WHERE sent = 1"));
        Cursor verse = database.getVerse(database.getBookNumber(libro), Integer.parseInt(first.get(2)), Integer.parseInt(first.get(0)));
        assertEquals(verse.getString(verse.getColumnIndexOrThrow("texto")), first.get(4));
        verse.close();

        // A second call picks a different verse and marks it sent too, giving two sent rows.
        ArrayList<String> second = database.getBlessedVerses();
        assertFalse(first.equals(second));
        assertEquals("2", query("SELECT count(*) FROM bless WHERE sent = 1"));
    }

    @Test
    public void sharedConnectionClosesWithItsLastHolder() {
        // openDb and closeDb count holders: the connection stays open until the last closeDb,
        // while close shuts it whatever the count.
        database.openDb();
        database.openDb();
        database.closeDb();
        assertTrue(database.isOpen());
        database.closeDb();
        assertFalse(database.isOpen());
        database.openDb();
        database.openDb();
        database.close();
        assertFalse(database.isOpen());
    }

    private static String query(String sql) {
        // A separate read-only connection per call checks what the file holds, and stringForQuery
        // returns the first column of the first row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    /** Starts the app again on the database file in place, as Android does after a restart. */
    private void restart() throws Exception {
        dropInstance();
        // onCreate on the cleared singleton runs the start-up code again against the file already
        // in place.
        app.onCreate();
        awaitStart();
    }

    private static void dropInstance() throws Exception {
        // getInstance would otherwise hand back the old object, so its private static field is
        // cleared by reflection.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (null != instance.get(null)) {
            ((BibleDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
        // Resetting the flags makes awaitReady wait for the new start instead of seeing the
        // previous one's true.
        DefaillPerse.databaseReady = false;
        DefaillPerse.blessRetries = 0;
    }

    /** The copy runs in a background task whose end is posted to the main looper. */
    private static void awaitReady() throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, about ten seconds; idling the main looper lets
        // the posted completion run and set the flag.
        for (int i = 0; i < 1000 && !DefaillPerse.databaseReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the start never finished within that time.
        assertTrue(DefaillPerse.databaseReady);
    }
}
