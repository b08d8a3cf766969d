/*
 * Keeps one process-wide SQLiteOpenHelper and one writable database in static fields, with schema
 * creation and upgrades handed to AlarmDbManager. getInstance builds the helper and opens the
 * database on first use, so it must be called before any instance method, since they all use the
 * static db. The instance methods run single-row insert, read, update and delete by key, plus raw
 * queries and statements, on that shared handle. closeConnection clears both statics, so the next
 * getInstance reopens.
 */
package it.prinodor.syncmail.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ConnectionManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "syncMail";
    /**
     * Raising this number makes the framework call onUpgrade the next time an existing database is
     * opened.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String TAG = "DatabaseUtil";

    private static ConnectionManager connectionManager;
    private static SQLiteDatabase db = null;
    private Context context;

    private ConnectionManager(Context aContext) {
        // The helper keeps the application context, so it does not keep an activity alive.
        super(aContext.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

        // The constructor also sets the static instance itself, so openConnection can use it right
        // away.
        connectionManager = this;
        context = aContext.getApplicationContext();

    }

    /**
     * Only the first call uses its context; later calls return the existing instance whatever
     * context they pass.
     */
    public static ConnectionManager getInstance(Context context) {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager(context);
            // Opening here runs getWritableDatabase, which calls onCreate or onUpgrade at once if
            // they are needed.
            openConnection();
        }
        return connectionManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The framework calls this only when the database file does not exist yet.
        AlarmDbManager.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        AlarmDbManager.onUpgrade(context, db, oldVersion, newVersion);
    }

    private static void openConnection() {
        if (db == null) {
            // getWritableDatabase can throw if the database can't be opened, and db then stays
            // null.
            db = connectionManager.getWritableDatabase();
        }
    }

    public synchronized void closeConnection() {
        if (connectionManager != null) {
            connectionManager.close();
            db.close();
            // Both statics are cleared so the next getInstance builds a new helper and opens the
            // database again.
            connectionManager = null;
            db = null;
        }
    }

    // Insert row
    public long insertSingleObject(String TABLE, ContentValues initialValues) throws SQLiteException {
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        long rowId = db.insert(TABLE, null, initialValues);
        return rowId;
    }

    // Read row
    public Cursor getSingleRow(String TABLE, String[] columns, String primaryIndex, int primaryIndexValue, String groupBy, String having, String orderBy, String limit) throws SQLiteException {
        // The column name is joined into the SQL and only the value is bound, so primaryIndex
        // "_id" with value 7 gives " _id = ?" with args {"7"}. The caller owns the returned cursor
        // and must close it.
        String whereClause = " " + primaryIndex + " = ?";
        Cursor mCursor = db.query(TABLE, columns, whereClause, new String[]{String.valueOf(primaryIndexValue)}, groupBy, having, orderBy, limit);
        return mCursor;
    }


    // Update row
    public int updateSingleRow(String TABLE, String primaryIndex, long primaryIndexValue, ContentValues updateValues) throws SQLiteException {
        // This returns the number of rows updated, which is 0 when no row has that key.
        int changedRows = db.update(TABLE, updateValues, primaryIndex + " = ?", new String[]{String.valueOf(primaryIndexValue)});
        return changedRows;
    }

    // Delete row
    public void deleteSingleRow(String TABLE, String primaryIndex, long primaryIndexValue) throws SQLiteException {
        // The number of deleted rows is dropped, so a missing key can't be told apart from a
        // deleted one.
        db.delete(TABLE, primaryIndex + " = ?", new String[]{String.valueOf(primaryIndexValue)});
    }

    // Generic select query
    public Cursor executeQuery(String query) throws SQLiteException {
        // The SQL runs exactly as given, with no bound arguments.
        Cursor mCursor = db.rawQuery(query, null);
        return mCursor;
    }

    // Generic DML query
    public boolean executeDMLQuery(String query) {
        boolean result;
        try {
            // execSQL returns no rows, so this suits statements without results; any failure is
            // printed and reported as false.
            db.execSQL(query);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
