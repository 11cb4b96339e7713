package app.near;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import app.nearby.KeystoreCipher;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;

/**
 * The private database: one file, encrypted with SQLCipher. Its key is a random 256-bit key,
 * made on the first launch, kept sealed by {@link KeystoreCipher} in SharedPreferences and
 * unsealed again on every later launch.
 *
 * <p>This class does not interpret records. It takes JSON strings in and hands JSON strings back.
 */
public final class SocialDatabase {

    public static final SocialDatabase INSTANCE = new SocialDatabase();

    private static final String FILE = "ahoy-social.db";
    private static final String KEY_ALIAS = "near.db.wrap.v1";
    private static final String KEY_PREFS = "near_db_key_v1";

    /**
     * Both fields are volatile and are written only inside synchronized methods, so that a read
     * seen outside the lock, as in isAvailable, is current.
     */
    private volatile boolean nativeLoaded = false;
    private volatile SupportSQLiteOpenHelper database;

    private final SupportSQLiteOpenHelper.Callback schemaCallback =
            new SupportSQLiteOpenHelper.Callback(1) {
                @Override public void onCreate(SupportSQLiteDatabase db) {
                    // last_seen defaults to 0, and saveBatch also writes 0 when lastSeen is
                    // missing.
                    db.execSQL("CREATE TABLE people (id TEXT PRIMARY KEY NOT NULL, record TEXT NOT NULL, last_seen INTEGER NOT NULL DEFAULT 0)");
                    db.execSQL("CREATE TABLE photos (person_id TEXT PRIMARY KEY NOT NULL, photo TEXT NOT NULL)");
                    db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY NOT NULL, person_id TEXT NOT NULL, mine INTEGER NOT NULL, text TEXT NOT NULL, at INTEGER NOT NULL, state TEXT NOT NULL)");
                    // The index keys on person_id first and then at, which fits reading one
                    // person's messages in time order.
                    db.execSQL("CREATE INDEX messages_by_person ON messages (person_id, at)");
                    db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
                }

                @Override public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    // The schema has only version 1, so there is nothing to upgrade.
                }
            };

    private SocialDatabase() {}

    // Opens the database on first use and keeps it open. A failure to open is not caught here;
    // it reaches the caller.
    private synchronized SupportSQLiteDatabase writableDatabase(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SupportSQLiteOpenHelper existing = database;
        // Once opened, the handle is reused and the key is not loaded again. Only wipe clears it,
        // so that the next call goes through loadOrCreateKey.
        if (existing != null) return existing.getWritableDatabase();

        byte[] key = loadOrCreateKey(context);
        database = openEncrypted(context, FILE, key);
        return database.getWritableDatabase();
    }

    /**
     * The passphrase this database opens with: a random 256-bit key, made here on the first
     * launch and kept sealed in SharedPreferences.
     */
    private byte[] loadOrCreateKey(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String sealed = prefs.getString("sealed", null);
        // If the sealed key cannot be opened, everything in the old file is lost. The file is
        // deleted and a new key is made below, so the next open creates empty tables.
        if (sealed != null) {
            try {
                return KeystoreCipher.INSTANCE.openWithRetry(KEY_ALIAS, sealed);
            } catch (Exception error) {
                // The sealed key cannot be opened, so the old file cannot be read either: delete it
                // and start again with a fresh key.
                Log.w("SocialDatabase", "database key unreadable, starting fresh: " + error.getMessage());
                context.getApplicationContext().deleteDatabase(FILE);
            }
        }
        // 32 bytes make the 256-bit key. The same length is used for both self-test keys.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // commit, not apply: the key is stored synchronously before it is used.
        prefs.edit().putString("sealed", KeystoreCipher.INSTANCE.seal(KEY_ALIAS, key)).commit();
        return key;
    }

    private synchronized void loadNativeLibrary() {
        if (nativeLoaded) return;
        // Loaded once per process, before SupportOpenHelperFactory is used.
        System.loadLibrary("sqlcipher");
        nativeLoaded = true;
    }

    private SupportSQLiteOpenHelper openEncrypted(Context context, String file, byte[] key) {
        loadNativeLibrary();
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration
                .builder(context.getApplicationContext())
                .name(file)
                .callback(schemaCallback)
                .build();
        return new SupportOpenHelperFactory(key).create(config);
    }

    /**
     * Writes a batch atomically: every record lands, or none do. The whole batch is applied
     * inside one transaction.
     *
     * @return whether the batch was written. False means the whole batch was rolled back.
     */
    public synchronized boolean saveBatch(Context context, String opsJson) {
        try {
            // The JSON is parsed outside the inner try. Malformed top-level JSON therefore reaches
            // the caller through rethrow, instead of returning false, and the database is not
            // opened.
            JSONObject ops = new JSONObject(opsJson);
            SupportSQLiteDatabase db = writableDatabase(context);
            db.beginTransaction();
            try {
                // Within a batch, each table's inserts run before its deletes. An id listed both
                // in people and in deletePeople ends up deleted.
                JSONArray people = ops.optJSONArray("people");
                if (people != null) {
                    for (int i = 0; i < people.length(); i++) {
                        JSONObject p = people.getJSONObject(i);
                        // A missing id or record makes getString throw, and the whole batch
                        // returns false. A missing lastSeen is stored as 0.
                        db.execSQL("INSERT OR REPLACE INTO people (id, record, last_seen) VALUES (?, ?, ?)",
                                new Object[]{p.getString("id"), p.getString("record"), p.optLong("lastSeen", 0)});
                    }
                }
                JSONArray deletePeople = ops.optJSONArray("deletePeople");
                if (deletePeople != null) {
                    for (int i = 0; i < deletePeople.length(); i++) {
                        // Deleting a person leaves that person's photos and messages rows in
                        // place. Each table has its own delete list.
                        db.execSQL("DELETE FROM people WHERE id = ?", new Object[]{deletePeople.getString(i)});
                    }
                }
                JSONArray photos = ops.optJSONArray("photos");
                if (photos != null) {
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject p = photos.getJSONObject(i);
                        db.execSQL("INSERT OR REPLACE INTO photos (person_id, photo) VALUES (?, ?)",
                                new Object[]{p.getString("id"), p.getString("photo")});
                    }
                }
                JSONArray deletePhotos = ops.optJSONArray("deletePhotos");
                if (deletePhotos != null) {
                    for (int i = 0; i < deletePhotos.length(); i++) {
                        db.execSQL("DELETE FROM photos WHERE person_id = ?", new Object[]{deletePhotos.getString(i)});
                    }
                }
                JSONArray messages = ops.optJSONArray("messages");
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i);
                        // A missing mine is stored as 0. The at and state values are required.
                        db.execSQL("INSERT OR REPLACE INTO messages (id, person_id, mine, text, at, state) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{m.getString("id"), m.getString("personId"), m.optBoolean("mine") ? 1 : 0,
                                        m.getString("text"), m.getLong("at"), m.getString("state")});
                    }
                }
                JSONArray deleteMessages = ops.optJSONArray("deleteMessages");
                if (deleteMessages != null) {
                    for (int i = 0; i < deleteMessages.length(); i++) {
                        db.execSQL("DELETE FROM messages WHERE id = ?", new Object[]{deleteMessages.getString(i)});
                    }
                }
                JSONObject meta = ops.optJSONObject("meta");
                if (meta != null) {
                    for (Iterator<String> it = meta.keys(); it.hasNext();) {
                        String key = it.next();
                        db.execSQL("INSERT OR REPLACE INTO meta (key, value) VALUES (?, ?)",
                                new Object[]{key, meta.getString(key)});
                    }
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception error) {
                Log.e("SocialDatabase", "save rolled back: " + error.getMessage());
                return false;
            } finally {
                db.endTransaction(); // rolls back if we never set success
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Whether the database opens and answers a query, without caring whether anything is in it
     * yet. A failure is logged.
     */
    public boolean isAvailable(Context context) {
        try {
            SupportSQLiteDatabase db = writableDatabase(context);
            // sqlite_master exists in every SQLite database, so this query answers even before any
            // record is written. The first call may also create the key and the file.
            try (Cursor probe = db.query("SELECT count(*) FROM sqlite_master")) {
                probe.moveToFirst();
            }
            return true;
        } catch (Throwable error) {
            Log.e("SocialDatabase", "database unavailable: " + error.getMessage());
            return false;
        }
    }

    /** The number of people, photos and messages, as one JSON object. */
    public synchronized String countRecords(Context context) {
        try {
            SupportSQLiteDatabase db = writableDatabase(context);
            // Scalar subqueries always give exactly one row, so moveToFirst has a row to read even
            // when the tables are empty.
            try (Cursor c = db.query("SELECT (SELECT count(*) FROM people), (SELECT count(*) FROM photos), (SELECT count(*) FROM messages)")) {
                c.moveToFirst();
                return new JSONObject().put("people", c.getInt(0)).put("photos", c.getInt(1)).put("messages", c.getInt(2)).toString();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Forgets everything we know: the database file, and then the key that unlocks it, because
     * a file whose key we kept would be a file we could open again.
     */
    public synchronized void wipe(Context context) {
        try {
            SupportSQLiteOpenHelper existing = database;
            // A failure to close is ignored, so the file and the key are still deleted.
            if (existing != null) existing.close();
        } catch (Throwable ignored) {}
        // Cleared so that the next use reopens the database. With the prefs also cleared, that
        // reopen makes a fresh key and empty tables.
        database = null;
        context.getApplicationContext().deleteDatabase(FILE);
        // The sealed key goes with it.
        context.getApplicationContext().getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        KeystoreCipher.INSTANCE.deleteKey(KEY_ALIAS);
    }

    /**
     * The people (with their photos), messages and meta as one JSON document.
     */
    public synchronized String exportAll(Context context) {
        try {
            SupportSQLiteDatabase db = writableDatabase(context);
            JSONArray people = new JSONArray();
            // photos has person_id as its primary key, so each person gets at most one row here. A
            // person without a photo gets JSON null. A photo whose person_id has no people row is
            // not exported.
            try (Cursor c = db.query("SELECT p.id, p.record, ph.photo FROM people p LEFT JOIN photos ph ON ph.person_id = p.id")) {
                while (c.moveToNext()) {
                    people.put(new JSONObject()
                            .put("id", c.getString(0))
                            .put("record", c.getString(1))
                            .put("photo", c.isNull(2) ? JSONObject.NULL : c.getString(2)));
                }
            }
            JSONArray messages = new JSONArray();
            // Messages with equal at values come out in no fixed order.
            try (Cursor c = db.query("SELECT id, person_id, mine, text, at, state FROM messages ORDER BY at")) {
                while (c.moveToNext()) {
                    messages.put(new JSONObject()
                            .put("id", c.getString(0))
                            .put("personId", c.getString(1))
                            .put("mine", c.getInt(2) == 1)
                            .put("text", c.getString(3))
                            .put("at", c.getLong(4))
                            .put("state", c.getString(5)));
                }
            }
            JSONObject meta = new JSONObject();
            try (Cursor c = db.query("SELECT key, value FROM meta")) {
                while (c.moveToNext()) meta.put(c.getString(0), c.getString(1));
            }
            return new JSONObject().put("people", people).put("messages", messages).put("meta", meta).toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Merges two self-test result objects into one. */
    public String mergeResults(String a, String b) {
        try {
            // A missing or mistyped field in either object throws and reaches the caller. Worked
            // example: passed 3 and 2 give 5, and elapsedMs 120 and 80 give 200. The results of b
            // are appended after those of a.
            JSONObject first = new JSONObject(a);
            JSONObject second = new JSONObject(b);
            JSONArray results = first.getJSONArray("results");
            JSONArray more = second.getJSONArray("results");
            for (int i = 0; i < more.length(); i++) results.put(more.get(i));
            return new JSONObject()
                    .put("passed", first.getInt("passed") + second.getInt("passed"))
                    .put("failed", first.getInt("failed") + second.getInt("failed"))
                    .put("elapsedMs", first.getLong("elapsedMs") + second.getLong("elapsedMs"))
                    .put("results", results)
                    .toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The device-side half of the storage test. Writes distinctive bytes, looks for them in the
     * file, then writes half a batch and pretends to die partway, to prove the batch is atomic.
     * It also checks that a different key cannot open the file, that the app's own database
     * opens and that the old store is empty.
     */
    public String runSelfTest(Context context) {
        try {
            JSONArray results = new JSONArray();
            // One-element arrays let addCheck increment the counters in place.
            int[] passed = {0}, failed = {0};
            long started = System.currentTimeMillis();

            Context app = context.getApplicationContext();
            // The nanoTime suffix makes the marker unique to this run, so text left in some other
            // file cannot match it.
            String marker = "ahoy-plaintext-marker-" + System.nanoTime();
            byte[] keyA = new byte[32]; new SecureRandom().nextBytes(keyA);
            byte[] keyB = new byte[32]; new SecureRandom().nextBytes(keyB);
            // The test database is a file of its own, never the real one.
            app.deleteDatabase("ahoy-selftest.db");

            SupportSQLiteOpenHelper helper = null;
            try {
                helper = openEncrypted(app, "ahoy-selftest.db", keyA);
                SupportSQLiteDatabase db = helper.getWritableDatabase();
                addCheck(passed, failed, results, "a database opens with a random key", true, "");

                // The marker enters twice: once as a person's record, and once as the text of 50
                // messages. The file gets checked for both.
                db.execSQL("INSERT INTO people (id, record, last_seen) VALUES (?, ?, ?)",
                        new Object[]{"p1", "{\"displayName\":\"" + marker + "\"}", 1L});
                db.beginTransaction();
                try {
                    for (int i = 0; i < 50; i++) {
                        db.execSQL("INSERT INTO messages (id, person_id, mine, text, at, state) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{"m" + i, "p1", i % 2, marker + " " + i, (long) i, "delivered"});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                int stored;
                try (Cursor c = db.query("SELECT count(*) FROM messages WHERE person_id = 'p1'")) {
                    c.moveToFirst(); stored = c.getInt(0);
                }
                addCheck(passed, failed, results, "writes and reads back 50 messages", stored == 50, "read " + stored);

                // The fragment: a batch that dies before it can finish must leave nothing behind.
                db.beginTransaction();
                try {
                    // Unlike the block above, db.setTransactionSuccessful() is never reached here, so the count below is
                    // expected to find 0 rows with id 'half'.
                    db.execSQL("INSERT INTO messages (id, person_id, mine, text, at, state) VALUES ('half', 'p1', 1, 'x', 99, 'sent')");
                    throw new IllegalStateException("the phone dies here");
                } catch (IllegalStateException ignored) {
                } finally {
                    db.endTransaction();
                }
                int half;
                try (Cursor c = db.query("SELECT count(*) FROM messages WHERE id = 'half'")) {
                    c.moveToFirst(); half = c.getInt(0);
                }
                addCheck(passed, failed, results, "an unfinished save leaves nothing behind", half == 0, "");

                // Close the database, then look at the file itself. If encryption were off, the
                // header and the marker would be sitting there.
                helper.close();
                File dbFile = app.getDatabasePath("ahoy-selftest.db");
                byte[] bytes = FilesKt.readBytes(dbFile);
                Charset charset = Charsets.UTF_8;
                // At most 16 bytes are taken, so a shorter file still gives a header. A plain
                // SQLite file starts with the text "SQLite format 3".
                String header = new String(ArraysKt.copyOfRange(bytes, 0, Math.min(16, bytes.length)), charset);
                addCheck(passed, failed, results, "the file on disk is not a readable SQLite file",
                        !header.startsWith("SQLite format 3"), bytes.length + " bytes");
                String asText = new String(bytes, charset);
                addCheck(passed, failed, results, "nothing that was written can be found in the file",
                        !asText.contains(marker), "");

                // And a different key cannot open it.
                boolean locked;
                try {
                    // Opening may not fail by itself, so the query forces a read with keyB. Any
                    // Exception on the way counts as locked. Only a clean read sets locked to
                    // false.
                    SupportSQLiteOpenHelper wrong = openEncrypted(app, "ahoy-selftest.db", keyB);
                    try (Cursor c = wrong.getWritableDatabase().query("SELECT count(*) FROM messages")) {
                        c.moveToFirst();
                    } finally {
                        try {
                            wrong.close();
                        } catch (Throwable ignored) {}
                    }
                    locked = false;
                } catch (Exception ignored) { locked = true; }
                addCheck(passed, failed, results, "a different key cannot open it", locked, "");
            } catch (Throwable error) {
                addCheck(passed, failed, results, "storage checks", false,
                        "threw " + error.getClass().getSimpleName() + ": " + error.getMessage());
            } finally {
                // Runs whether the checks passed or threw, so neither the helper nor the test file
                // outlives the test.
                if (helper != null) {
                    try {
                        helper.close();
                    } catch (Throwable ignored) {}
                }
                app.deleteDatabase("ahoy-selftest.db");
            }

            // The app's real database must open.
            try {
                // This goes through the real key and file, and on the very first launch it creates
                // both.
                String real = countRecords(app);
                JSONObject n = new JSONObject(real);
                addCheck(passed, failed, results, "the app's own database opens", true,
                        "people " + n.getInt("people") + ", photos " + n.getInt("photos") + ", messages " + n.getInt("messages"));
            } catch (Throwable error) {
                addCheck(passed, failed, results, "the app's own database opens", false,
                        error.getClass().getSimpleName() + ": " + error.getMessage());
            }

            // Passes only when nothing is stored under "near.social.v1".
            addCheck(passed, failed, results, "the old store has been emptied",
                    SecureStore.INSTANCE.get(app, "near.social.v1") == null, "");

            return new JSONObject()
                    .put("passed", passed[0]).put("failed", failed[0])
                    .put("elapsedMs", System.currentTimeMillis() - started)
                    .put("results", results).toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void addCheck(int[] passed, int[] failed, JSONArray results, String name, boolean ok, String detail)
            throws JSONException {
        // Each check moves exactly one counter, so passed plus failed equals the length of
        // results.
        if (ok) passed[0]++; else failed[0]++;
        JSONObject line = new JSONObject().put("name", "storage: " + name).put("ok", ok);
        // An empty detail is left out of the line instead of being written as "".
        if (!detail.isEmpty()) line.put("detail", detail);
        results.put(line);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged, checked
        // ones included. The RuntimeException return type only lets callers write "throw
        // rethrow(x)" so that the branch ends for the compiler.
        throw (T) thrown;
    }
}
