/*
 * Wraps one writable SQLite connection behind a lazily created singleton. getInstance returns the
 * shared object, open() builds the helper and connection, and the query, insert, update and delete
 * methods forward to that connection. The nested helper creates the service_user and customer
 * tables when the file is first created at version 2. close() closes the connection and clears the
 * singleton, so the next getInstance builds a new object that must be opened again. rawQuery,
 * execSQL, update and delete catch exceptions and return null, false or -1; insert lets them
 * propagate.
 */
package kr.telsaro.school;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabase {
    private static final String TAG = "MyDatabase";

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing installs, and
     * onUpgrade here only logs the two versions.
     */
    public static int DATABASE_VERSION = 2;
    public static String TABLE_USER = "service_user";
    public static String TABLE_CUSTOMER = "customer";

    private Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Shared instance, created by getInstance and cleared by close().
     */
    private static MyDatabase database;

    private MyDatabase(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized; the context from the first call is kept for the instance's whole life, and
     * later arguments are ignored.
     */
    public static MyDatabase getInstance(Context context) {
        if (database == null) {
            database = new MyDatabase(context);
        }

        return database;
    }

    /**
     * Connects only on the first successful call for this instance. Later calls return true
     * without reconnecting; a call after a failed one tries again.
     */
    public boolean open() {
        println("opening database [" + AppConstants.DATABASE_NAME + "].");

        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);

            try {
                println("Creating or opening the database [" + AppConstants.DATABASE_NAME + "].");

                // getWritableDatabase creates the file and runs onCreate on first use, or
                // onUpgrade when the stored version is lower than DATABASE_VERSION.
                db = dbHelper.getWritableDatabase();
            } catch(SQLiteException ex) {
                println("Could not create and/or open the database [" + AppConstants.DATABASE_NAME + "] that will be used for reading and writing.\n"+ex);
                dbHelper = null;

                return false;
            }
        }

        return true;
    }

    public void close() {
        println("closing database [" + AppConstants.DATABASE_NAME + "].");
        // Clears the singleton even when no connection was open, so getInstance afterwards returns
        // a new object that needs open().
        if (db != null) {
            db.close();
        }

        database = null;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {       // getReadableDatabase() 또는 getWritableDatabase() 로 객체를 초기화해야 함을 의미함.
        println("rawQuery()");

        try {
            // When open() never succeeded db is null, the exception is caught and null is
            // returned; callers must null-check the cursor and close it.
            return db.rawQuery(sql, selectionArgs);
        } catch (Exception ex) {
            println("Exception in executeQuery.\n" + ex);
        }

        return null;
    }

    public Cursor rawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public boolean execSQL(String sql) {
        println("execSQL()");

        try {
            // Any SQL error is logged and reported as false instead of thrown.
            db.execSQL(sql);
        } catch (Exception ex) {
            println("Exception in executeQuery.\n" + ex);
            return false;
        }

        return true;
    }

    public long insert(String table, ContentValues values) {
        println("insert()");

        // SQLiteDatabase.insert itself returns -1 on a constraint failure, such as a duplicate
        // (service_num, mem_num, mem_grp), but other exceptions, including a null db, reach the
        // caller.
        return db.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        println("update()");

        try {
            // Returns the number of changed rows, 0 when none match, or -1 when an exception is
            // caught.
            return db.update(table, values, whereClause, whereArgs);
        } catch (Exception ex) {
            println("Exception in executeQuery.\n" + ex);
            return -1;
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        println("delete()");

        // Returns the number of deleted rows, 0 when none match, or -1 when an exception is
        // caught.
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (Exception ex) {
            println("Exception in executeQuery.\n" + ex);
            return -1;
        }
    }

    /**
     * Inner rather than static so its callbacks can log through the outer println.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        // Constructor
        public DatabaseHelper(Context context) {
            super(context, AppConstants.DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            println("creating database [" + AppConstants.DATABASE_NAME + "].");

            String TABLE_SQL;

            println("creating table [" + TABLE_USER + "].");

            // create table
            TABLE_SQL = "create table if not exists " + TABLE_USER  + "(" +
                    "  num INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "  cus_num INTEGER NOT NULL," +
                    "  service_num INTEGER NOT NULL," +
                    "  mem_num INTEGER NOT NULL," +
                    "  service_code INTEGER NOT NULL," +
                    "  service_code_ TEXT," +
                    "  mem_grp INTEGER NOT NULL," +
                    "  autologin_key TEXT NOT NULL," +
                    "  mem_id TEXT," +
                    "  mem_name TEXT NOT NULL," +
                    "  mem_grade INTEGER," +
                    "  mem_course INTEGER," +
                    "  mem_class INTEGER," +
                    "  mem_bunho INTEGER," +
                    "  pwd_hint TEXT," +
                    "  UNIQUE(service_num, mem_num, mem_grp)" +
                    ")";

            try {
                db.execSQL(TABLE_SQL);
            } catch (Exception ex) {
                println("Exception in CREATE_SQL.\n" + ex);
            }

            println("creating table [" + TABLE_CUSTOMER + "].");

            // create table
            TABLE_SQL = "create table if not exists " + TABLE_CUSTOMER  + "(" +
                    "  num INTEGER PRIMARY KEY," +
                    "  co_name TEXT NOT NULL," +
                    "  co_area INTEGER NOT NULL," +
                    "  co_area_ TEXT NOT NULL," +
                    "  homepage TEXT," +
                    "  course_list TEXT," +
                    "  max_grade INTEGER," +
                    "  max_class INTEGER," +
                    "  max_bunho INTEGER," +
                    "  class_name_list TEXT" +
                    ")";

            try {
                db.execSQL(TABLE_SQL);
            } catch (Exception ex) {
                println("Exception in CREATE_SQL.\n" + ex);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            println("opened database [" + AppConstants.DATABASE_NAME + "]., Ver="+DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs; existing tables stay as they are when DATABASE_VERSION rises.
            println("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
        }
    }

    public void println(String data) {
        MyUtils.println(TAG, data);
    }
}
