/*
 * Persists SDK state in a local SQLite database: pending check-in notifications, cached check-in
 * results, log entries, a single id value and a set of disabled zone ids. getInstance lazily
 * creates one shared instance, whose constructor opens a writable database. Every data method then
 * synchronizes on one private lock, so calls from different threads run one at a time.
 * Notifications and results are stored as JSON text from the JSON codec and parsed back on read,
 * and rows that fail to parse are left out of the returned lists. Four save methods throw
 * StorageException when an insert returns -1; other failures are printed and come back as empty,
 * null or zero results.
 */
package au.com.melmeren.point.net.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import au.com.melmeren.application.model.checkin.notification.CheckInNotification;
import au.com.melmeren.application.model.checkin.notification.CheckInResult;
import au.com.melmeren.application.model.log.LogEntry;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getName();

    /**
     * Shared instance created by getInstance; it is public and non-final, so code elsewhere can
     * read or replace it.
     */
    public static DatabaseManager instance = null;

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;

    /**
     * Row id from the most recent insert by any of the four throwing save methods; it is static,
     * so it is shared by every instance, and it is used to detect the -1 failure result.
     */
    private static int lastRowId = 0;

    /**
     * Guards every data method so reads and writes never interleave; getInstance uses the class
     * monitor instead.
     */
    private Object lock = new Object();

    //__________________________________________________________________________________________________

    protected DatabaseManager(Context context) {
        this.context = context;

        // The helper is given the database file name and schema version, and getWritableDatabase
        // opens the file for reading and writing before any other method runs.
        this.dbHelper = new DatabaseHelper(this.context, "bluedot_db",
                null, DatabaseConstants.DATABASE_VERSION);
        this.database = dbHelper.getWritableDatabase();

        // Write-ahead logging lets reads proceed while a write is in progress; it needs API level
        // 11 (Honeycomb) or later, so older devices keep the default journal.
        if (this.database != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.database.enableWriteAheadLogging();
        }
    }

    //__________________________________________________________________________________________________

    public static DatabaseManager getInstance(Context context) {
        // Locking on the class means the instance is created once even when several threads call
        // at the same time; the context passed on later calls is ignored.
        synchronized (DatabaseManager.class) {
            if (instance == null) {
                instance = new DatabaseManager(context);
            }

            return instance;
        }
    }

    // Check-ins
    //______________________________________________________________________________________________

    public void saveCheckIn(CheckInNotification checkinNotification) throws StorageException {
        synchronized (lock) {
            // A null notification is ignored and nothing is stored.
            if (checkinNotification == null) {
                return;
            }

            ContentValues values = new ContentValues();

            values.put("checkin_notification", new TelegraphJsonCodec().encodeNotification(checkinNotification).toString());
            // New check-ins always start with the flag stored as the text "false".
            values.put("ischeckedin", String.valueOf(false));

            // If the database is missing or closed, the insert is skipped and no exception is
            // raised.
            if (this.database != null && database.isOpen()) {
                lastRowId = (int) this.database.insert("table_checkins", null, values);

                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so that result
                // is turned into a StorageException here.
                if (lastRowId == -1) {
                    throw new StorageException("Unable to store data");
                }
            }
        }
    }

    //______________________________________________________________________________________________

    public void clearCheckIns() {
        synchronized (lock) {
            try {
                if (database != null && database.isOpen()) {
                    // A null where clause removes every row in the table.
                    database.delete("table_checkins", null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //______________________________________________________________________________________________

    ArrayList<CheckInNotification> getCheckIns() {
        synchronized (lock) {
            ArrayList<CheckInNotification> checkinNotificationArrayList = new ArrayList<>();

            Cursor c = null;

            try {
                if (database != null) {
                    c = database.rawQuery("SELECT * FROM table_checkins", null);

                    // An empty result returns an empty list without entering the do-while loop,
                    // which needs a current row.
                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        do {
                            String checkInNotification = c.getString(c.getColumnIndex("checkin_notification"));
                            String checkedIn = c.getString(c.getColumnIndex("ischeckedin"));

                            try {
                                JSONObject checkInJson = new JSONObject(checkInNotification);

                                // A row whose JSON is malformed or cannot be parsed is skipped, so
                                // the remaining rows are still returned.
                                checkinNotificationArrayList.add(new TelegraphJsonCodec().parseNotification(checkInJson));
                            } catch (Exception e) {
                            }
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return checkinNotificationArrayList;
        }
    }

    //__________________________________________________________________________________________________

    public String getBluedotId() {
        synchronized (lock) {
            String bluedotId = null;

            Cursor c = null;

            try {
                if (database != null) {
                    // Only the first row is read, so if several values were saved the result is
                    // whichever row the query returns first; the result is null when the table is
                    // empty or the read fails.
                    c = database.rawQuery("SELECT * FROM table_bluedotid", null);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        bluedotId = c.getString(c.getColumnIndex("bluedotid"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return bluedotId;
        }
    }

    //__________________________________________________________________________________________________

    public void saveBluedotId(String bluedotId) {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            // Each call inserts a new row, and nothing is replaced; this method never throws.
            values.put("bluedotid", bluedotId);

            try {
                if (database != null && database.isOpen()) {
                    database.insert("table_bluedotid", null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //CheckIn Results Cache
    //______________________________________________________________________________________________

    void saveCheckOut(CheckInResult checkinResult)
            throws StorageException {
        synchronized (lock) {
            if (checkinResult == null) {
                return;
            }

            ContentValues values = new ContentValues();

            values.put("checkin_notification", new TelegraphJsonCodec().
                    encodeCheckInNotification(checkinResult).toString());
            // The result's own id becomes the row id, so deleteCheckOut can remove it later by
            // that id; reusing an id already in the table makes insert return -1, which raises
            // StorageException.
            values.put("ROWID", checkinResult.getId());

            if (database != null && database.isOpen()) {
                lastRowId = (int) database.insert("table_checkout_cache", null, values);

                if (lastRowId == -1) {
                    throw new StorageException("Unable to store data");
                }
            }
        }
    }

    //__________________________________________________________________________________________

    ArrayList<CheckInResult> getCheckOuts() {
        synchronized (lock) {
            ArrayList<CheckInResult> checkinsNotificationArrayList = new ArrayList<>();

            Cursor c = null;

            try {
                c = database.rawQuery("SELECT * FROM table_checkout_cache", null);

                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        String checkInResult = c.getString(c.getColumnIndex("checkin_notification"));

                        try {
                            JSONObject checkInResultJson = new JSONObject(checkInResult);

                            // Uses the result parser that pairs with encodeCheckInNotification in
                            // saveCheckOut, and skips rows that fail to parse.
                            checkinsNotificationArrayList.add(
                                    new TelegraphJsonCodec().parseCheckInNotification(checkInResultJson));
                        } catch (Exception e) {
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return checkinsNotificationArrayList;
        }
    }

    //__________________________________________________________________________________________

    int deleteAllCheckOuts() {
        synchronized (lock) {
            int deletedRecords = 0;

            try {
                if (database != null && database.isOpen()) {
                    // Returns the number of rows removed, or 0 if the database is closed or the
                    // delete fails.
                    deletedRecords = database.delete("table_checkout_cache", null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deletedRecords;
        }
    }

    //__________________________________________________________________________________________

    int deleteCheckOut(String checkoutid) {
        synchronized (lock) {
            int deletedRecords = 0;

            try {
                if (database != null && database.isOpen()) {
                    // Matches the id given to saveCheckOut; the result is the number of rows
                    // removed, or 0 when nothing matched or the delete failed.
                    deletedRecords = database.delete("table_checkout_cache",
                            "ROWID = ?", new String[]{checkoutid});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deletedRecords;
        }
    }

    // Log Data

    /**
     * Saves data logs into db.
     *
     * @param logType type of the log; only type 1 has its data read back
     */
    void saveDataLog(String datalog, int logType)
            throws StorageException {
        synchronized (lock) {
            ContentValues values = new ContentValues();

            values.put("datalog", datalog);
            // The row id is a random non-negative int below Integer.MAX_VALUE; if it matches an
            // existing row, insert returns -1 and StorageException is thrown.
            values.put("ROWID", new Random().nextInt(Integer.MAX_VALUE));
            values.put("logtype", logType);

            if (database != null && database.isOpen()) {
                lastRowId = (int) database.insert("table_datalog_cache", null, values);

                if (lastRowId == -1) {
                    throw new StorageException("Unable to store data");
                }
            }
        }
    }

    //__________________________________________________________________________________________

    ArrayList<LogEntry> getDataLogs() {
        synchronized (lock) {
            ArrayList<LogEntry> datalogsArrayList = new ArrayList<>();

            Cursor c = null;

            try {
                c = database.rawQuery("SELECT * FROM table_datalog_cache", null);

                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        String dataLog = c.getString(c.getColumnIndex("datalog"));
                        int datalogType = c.getInt(c.getColumnIndex("logtype"));

                        try {
                            LogEntry logEntry = new LogEntry();

                            // Only type 1 entries get their text; entries of any other type are
                            // still added to the list, with no data set.
                            if (datalogType == 1) {
                                logEntry.setData(dataLog);
                            }

                            datalogsArrayList.add(logEntry);
                        } catch (Exception e) {
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return datalogsArrayList;
        }
    }

    //__________________________________________________________________________________________

    int deleteAllDataLogs() {
        synchronized (lock) {
            int deletedRecords = 0;

            try {
                if (database != null && database.isOpen()) {
                    deletedRecords = database.delete("table_datalog_cache", null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deletedRecords;
        }
    }

    // Disabled Zones
    //_________________________________________________________________________________________


    void saveDisabledZone(String zoneId)
            throws StorageException {
        synchronized (lock) {
            // Checking first keeps each zone id stored only once, so saving the same id again
            // returns without writing; the nested call takes the same lock again, which Java
            // monitors allow.
            if (isZoneDisabled(zoneId)) {
                return;
            }

            ContentValues values = new ContentValues();

            values.put("zone_id", zoneId);

            if (database != null && database.isOpen()) {
                lastRowId = (int) database.insert("table_disabled_zones", null, values);

                if (lastRowId == -1) {
                    throw new StorageException("Unable to store data");
                }
            }
        }
    }

    //__________________________________________________________________________________________

    ArrayList<String> getDisabledZones() {
        synchronized (lock) {
            ArrayList<String> disabledZoneIds = new ArrayList<>();

            Cursor c = null;

            try {
                if (database != null) {
                    c = database.rawQuery("SELECT * FROM table_disabled_zones", null);

                    // The result keeps the table's row order and is empty when there are no rows
                    // or the query fails.
                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        do {
                            String zoneId = c.getString(c.getColumnIndex("zone_id"));

                            disabledZoneIds.add(zoneId);
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return disabledZoneIds;
        }
    }

    //__________________________________________________________________________________________

    /**
     * Checks if a zone is disabled.
     *
     * @param zoneId the id of the zone being checked if its disabled.
     * @return true if disabled, false otherwise
     */
    boolean isZoneDisabled(String zoneId) {
        synchronized (lock) {
            boolean isZoneDisabled = false;
            Cursor c = null;

            try {
                c = database.rawQuery("SELECT * FROM table_disabled_zones WHERE zone_id=?",
                        new String[]{zoneId});

                // Any matching row means the zone is disabled; a query error leaves the result
                // false.
                if (c != null && c.getCount() > 0) {
                    isZoneDisabled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return isZoneDisabled;
        }
    }

    //__________________________________________________________________________________________

    int deleteDisabledZone(String zoneId) {
        synchronized (lock) {
            int deletedRecords = 0;

            try {
                if (database != null && database.isOpen()) {
                    // Removes every row with this id and returns how many were removed; 0 means
                    // the zone was not stored as disabled.
                    deletedRecords = database.delete("table_disabled_zones",
                            "zone_id = ?", new String[]{zoneId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deletedRecords;
        }
    }
}
