// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native libraries are
// Android builds only: the same factory, handing the real work, an SQLite file encrypted with
// SQLCipher, on to io.github.willena:sqlite-jdbc. Only what SocialDatabase calls is served.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.sqlite.JDBC;

/** Opens databases encrypted with the given key. */
public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final byte[] key;

    public SupportOpenHelperFactory(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new Helper(configuration, key);
    }

    private static final class Helper implements SupportSQLiteOpenHelper {
        private final Configuration configuration;
        private final String passphrase;
        private Connection connection;
        private SupportSQLiteDatabase database;

        Helper(Configuration configuration, byte[] key) {
            this.configuration = configuration;
            StringBuilder hex = new StringBuilder();
            for (byte b : key) hex.append(String.format("%02x", b));
            this.passphrase = hex.toString();
        }

        @Override
        public String getDatabaseName() {
            return configuration.name;
        }

        /**
         * The empty body means the journal mode never changes here, while on the platform this
         * call switches the database to write-ahead logging.
         */
        @Override
        public void setWriteAheadLoggingEnabled(boolean enabled) {
        }

        @Override
        public synchronized SupportSQLiteDatabase getWritableDatabase() {
            if (database != null) return database;
            File file = configuration.context.getDatabasePath(configuration.name);
            file.getParentFile().mkdirs();
            try {
                // A wrong key fails here: the file does not read as a database.
                connection = new JDBC().connect("jdbc:sqlite:file:" + file.getPath()
                        + "?cipher=sqlcipher&legacy=4&key=" + passphrase, new Properties());
                SupportSQLiteDatabase db = (SupportSQLiteDatabase) Proxy.newProxyInstance(
                        SupportSQLiteDatabase.class.getClassLoader(),
                        new Class<?>[]{SupportSQLiteDatabase.class},
                        new Database(connection, file.getPath()));
                Callback callback = configuration.callback;
                callback.onConfigure(db);
                int version = userVersion();
                if (version != callback.version) {
                    db.beginTransaction();
                    try {
                        if (version == 0) callback.onCreate(db);
                        else if (version < callback.version) callback.onUpgrade(db, version, callback.version);
                        else callback.onDowngrade(db, version, callback.version);
                        db.execSQL("PRAGMA user_version = " + callback.version);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                callback.onOpen(db);
                database = db;
                return db;
            } catch (SQLException e) {
                close();
                throw new IllegalStateException("could not open " + file + ": " + e.getMessage(), e);
            }
        }

        private int userVersion() throws SQLException {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("PRAGMA user_version")) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        }

        @Override
        public SupportSQLiteDatabase getReadableDatabase() {
            return getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ignored) {
                // Closing is best effort, as on the platform.
            }
            connection = null;
            database = null;
        }
    }

    /** The called members of SupportSQLiteDatabase over one JDBC connection. */
    private static final class Database implements java.lang.reflect.InvocationHandler {
        private final Connection connection;
        private final String path;
        private boolean successful;

        Database(Connection connection, String path) {
            this.connection = connection;
            this.path = path;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                switch (method.getName()) {
                    case "execSQL":
                        try (PreparedStatement statement = prepare((String) args[0], args.length > 1 ? (Object[]) args[1] : null)) {
                            statement.execute();
                        }
                        return null;
                    // Only the string forms of query are handled: a SupportSQLiteQuery argument
                    // fails the cast to String, though the real database accepts it.
                    case "query":
                        try (PreparedStatement statement = prepare((String) args[0], args.length > 1 ? (Object[]) args[1] : null)) {
                            return cursor(statement.executeQuery());
                        }
                    // Nesting is not kept: a second beginTransaction only resets the flag, and the
                    // first endTransaction commits or rolls back everything. The platform nests
                    // transactions, commits only at the outermost end, and rolls back the whole if
                    // any level was not marked successful.
                    case "beginTransaction":
                        connection.setAutoCommit(false);
                        successful = false;
                        return null;
                    case "setTransactionSuccessful":
                        successful = true;
                        return null;
                    case "endTransaction":
                        // Without setTransactionSuccessful the whole transaction is rolled back.
                        if (successful) connection.commit(); else connection.rollback();
                        connection.setAutoCommit(true);
                        successful = false;
                        return null;
                    case "inTransaction":
                        return !connection.getAutoCommit();
                    case "isOpen":
                        return !connection.isClosed();
                    case "getPath":
                        return path;
                    case "close":
                        connection.close();
                        return null;
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "SQLCipher database " + path;
                    // Every other member, such as insert, update, delete or compileStatement,
                    // throws here, while the real database serves them all.
                    default:
                        throw new UnsupportedOperationException(method.getName() + " is not served by this stand-in");
                }
            } catch (SQLException e) {
                throw new android.database.SQLException(e.getMessage(), e);
            }
        }

        private PreparedStatement prepare(String sql, Object[] bindArgs) throws SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            if (bindArgs != null) {
                for (int i = 0; i < bindArgs.length; i++) statement.setObject(i + 1, bindArgs[i]);
            }
            return statement;
        }

        private static Cursor cursor(ResultSet rows) throws SQLException {
            ResultSetMetaData meta = rows.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) columns[i] = meta.getColumnLabel(i + 1);
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) row[i] = rows.getObject(i + 1);
                cursor.addRow(row);
            }
            return cursor;
        }
    }
}
