/*
 * Opens the SDK's SQLite file and creates its five tables: check-ins, the device id, cached
 * checkouts, cached data logs and disabled zones. Every statement uses IF NOT EXISTS, so onCreate
 * can run again without touching existing data.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    /**
     * Creates all tables that do not exist yet
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        // ROWID INTEGER PRIMARY KEY aliases SQLite's rowid, so ids are assigned on insert; the
        // checkout and datalog tables instead take caller-supplied TEXT keys.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_checkins"
                + "(" + "ROWID INTEGER PRIMARY KEY," + "checkin_notification" + " TEXT," + "ischeckedin" + " TEXT" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_bluedotid"
                + "(" + "bluedotid" + " TEXT" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_checkout_cache"
                + "(" + "ROWID TEXT PRIMARY KEY," + "checkin_notification" + " TEXT" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_datalog_cache"
                + "(" + "ROWID TEXT PRIMARY KEY," + "datalog" + " TEXT,"
                + "logtype" + " INT" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_disabled_zones"
                + "(" + "zone_id" + " TEXT PRIMARY KEY" + ")");


    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // An upgrade only re-runs onCreate, so tables missing from older files are added while
        // existing tables keep their rows and columns as they were.
        onCreate(db);

    }


}
