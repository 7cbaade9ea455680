/*
 * Keeps check-ins, the device id, checkout and data-log caches and disabled zone ids in one SQLite
 * database shared through a process-wide singleton. Each public operation takes the same private
 * lock, so reads and writes from different threads run one at a time. Records are stored as JSON
 * produced by TelegraphJsonCodec and parsed back on read. Rows that fail to parse are skipped.
 * Save methods throw StorageException when an insert returns -1, while read and clear methods
 * print errors and return what they have, such as an empty list or 0.
 */
package au.com.melmeren.point.net.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import au.com.melmeren.application.model.action.notification.Notification;
import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

class DatabaseStore {
    private Context context;
    @SuppressWarnings("unused")
    private static final String className = DatabaseStore.class.getName();
    /**
     * Holds the single shared store; getInstance creates it under the class lock on first use.
     */
    public static DatabaseStore instance=null;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    /**
     * Static and overwritten by every insert, so it only ever reflects the latest insert of any
     * table.
     */
    private static int lastRowId=0;
    /**
     * Guards every database operation in this instance; Java monitors are reentrant, so a locked
     * method may call another one.
     */
    private Object lock=new Object();

    protected DatabaseStore (Context context) {

        this.context = context;
        // The database file is named "bluedot_db"; getWritableDatabase() creates it or runs
        // onCreate/onUpgrade as needed.
        helper = new DatabaseHelper(this.context, "bluedot_db", null, DatabaseConstants.DATABASE_VERSION);
        database = helper.getWritableDatabase();
        if(database!=null)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            {
                // Write-ahead logging lets reads proceed while a write is in progress.
                database.enableWriteAheadLogging();
            }
        }
    }

    /**
     * Singleton getInstance method for DatabaseStore
     * @param context - application context
     * @return instance of DatabaseStore
     */
    public static   DatabaseStore getInstance(Context context){
        synchronized (DatabaseStore.class) {
            if(instance==null){
                // The first caller's context is the one kept; later contexts are ignored.
                instance = new DatabaseStore(context);
            }
            return instance;
        }
    }

    /**
     * Saves Notification in the database as JSON, unless an identical one is already stored
     * @param checkinRecord record to store
     */
    public void saveCheckin(Notification checkinRecord) throws StorageException {
        synchronized (lock) {
            // A null record is ignored without an error.
            if(checkinRecord==null)
                return;

        ContentValues values = new ContentValues();
        String notificationJson = new TelegraphJsonCodec().encodeNotification(checkinRecord).toString();
        // Duplicates are detected by exact JSON text, so two records differing in any field, such
        // as a fresh notification id, are both stored.
        values.put("checkin_notification", notificationJson);
        values.put("ischeckedin", String.valueOf(false));
        if (database != null && database.isOpen()) {
            String query = "SELECT * FROM table_checkins WHERE checkin_notification=?";


            // If the database is null or closed, nothing is written and no exception is raised.
            Cursor cursor = database.rawQuery(query, new String[]{notificationJson});
            if (cursor != null) {
                try {
                    if (cursor.getCount() == 0) {
                        // The cast narrows the long rowid returned by insert to an int; -1 means
                        // the insert failed.
                        lastRowId = (int) database.insert("table_checkins", null, values);
                        if (lastRowId == -1)
                            throw new StorageException("Unable to store data");
                    }
                } finally {
                    cursor.close();
                }


            }
        }
    }
    }

    public void clearCheckins(){
        synchronized (lock) {
            try {
                if (database != null && database.isOpen()) {
                    database.delete("table_checkins", null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses every row of table_checkins. Rows whose JSON cannot be parsed are skipped, and
     * records equal by Notification.equals to one already collected are left out.
     */
    ArrayList<Notification> getCheckins(){
        synchronized (lock) {
            ArrayList<Notification> checkinRecords = new ArrayList<Notification>();
            Cursor cursor = null;
            try {
                if (database != null) {
                    cursor = database.rawQuery("SELECT * FROM table_checkins", null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                do {
                                    String notificationJson = cursor.getString(cursor.getColumnIndex("checkin_notification"));
                                    String isCheckedIn = cursor.getString(cursor.getColumnIndex("ischeckedin"));
                                    try {

                                        JSONObject jsonObject = new JSONObject(notificationJson);
                                        Notification checkinRecord = new TelegraphJsonCodec().parseNotification(jsonObject);
                                        if (!checkinRecords.contains(checkinRecord))
                                            checkinRecords.add(checkinRecord);
                                    } catch (Exception ex) {

                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }


            return checkinRecords;
        }
    }
    /**
     * Each call inserts a new row; nothing replaces an earlier id. Errors are printed, not thrown.
     */
    public void saveDeviceId(String deviceId){
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put("bluedotid", deviceId);
            try {
                if (database != null && database.isOpen()) {
                    database.insert("table_bluedotid", null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bluedotid of the first row the cursor yields, or null when the table is empty,
     * the database is null or the query fails.
     */
    public String getDeviceId(){
        synchronized (lock) {
            String storedId = null;
            Cursor cursor = null;
            try {
                if (database != null) {
                    cursor = database.rawQuery("SELECT * FROM table_bluedotid", null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            storedId = cursor.getString(cursor.getColumnIndex("bluedotid"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }


            return storedId;
        }
    }
    /**
     * The row key is the record's check-in notification id, so saving the same id twice fails the
     * insert and throws StorageException.
     */
    void saveCheckout(CheckInNotification record) throws StorageException {
        synchronized (lock) {
            if(record ==null)
                return;
        ContentValues values = new ContentValues();
        values.put("checkin_notification", new TelegraphJsonCodec().encodeCheckInNotification(record).toString());
        values.put("ROWID", record.getCheckInNotificationId());
        if (database != null && database.isOpen()) {
            lastRowId = (int) database.insert("table_checkout_cache", null, values);
            if (lastRowId == -1)
                throw new StorageException("Unable to store data");
        }
    }
    }

    /**
     * Reads all cached checkouts in cursor order, skipping rows whose JSON does not parse.
     */
    ArrayList<CheckInNotification> getCheckouts(){
        synchronized (lock) {
            ArrayList<CheckInNotification> checkoutRecords = new ArrayList<CheckInNotification>();
            Cursor cursor = null;
            try {

                cursor = database.rawQuery("SELECT * FROM table_checkout_cache", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                String notificationJson = cursor.getString(cursor.getColumnIndex("checkin_notification"));
                                try {

                                    JSONObject jsonObject = new JSONObject(notificationJson);
                                    CheckInNotification record = new TelegraphJsonCodec().parseCheckInNotification(jsonObject);
                                    checkoutRecords.add(record);
                                } catch (Exception ex) {

                                }
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return checkoutRecords;
        }
    }

    /**
     * Returns the number of rows removed, or 0 when the database is closed or the delete fails.
     */
    int clearCheckouts(){
        synchronized (lock) {
            int deletedRows = 0;
            if (database != null && database.isOpen()) {
                try {
                    deletedRows = database.delete("table_checkout_cache", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return deletedRows;
        }

    }

    /**
     * Deletes the cached checkout whose key equals checkoutId; returns 1 when it existed, else 0.
     */
    int deleteCheckout(String checkoutId){
        synchronized (lock) {
            int deletedRows = 0;
            if (database != null && database.isOpen()) {
                try {
                    deletedRows = database.delete("table_checkout_cache", "ROWID = ?", new String[]{checkoutId});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return deletedRows;
        }

    }

    void saveDatalog(String datalog, int logType) throws StorageException {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put("datalog", datalog);

            Random random = new Random();
            // The key is random in [0, Integer.MAX_VALUE). If it matches an existing ROWID, insert
            // returns -1 and StorageException is thrown.
            int rowId = random.nextInt(Integer.MAX_VALUE);

            values.put("ROWID", rowId);
            values.put("logtype", logType);
            if (database != null && database.isOpen()) {
                lastRowId = (int) database.insert("table_datalog_cache", null, values);
                if (lastRowId == -1)
                    throw new StorageException("Unable to store data");
            }
        }
    }

    /**
     * Builds one RemoteDeviceDataLogEntry per cached row, in cursor order.
     */
    ArrayList<RemoteDeviceDataLogEntry> getDatalogs(){
        synchronized (lock) {
            ArrayList<RemoteDeviceDataLogEntry> datalogs = new ArrayList<RemoteDeviceDataLogEntry>();
            Cursor cursor = null;
            try {

                cursor = database.rawQuery("SELECT * FROM table_datalog_cache", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                String datalog = cursor.getString(cursor.getColumnIndex("datalog"));
                                int logtype = cursor.getInt(cursor.getColumnIndex("logtype"));
                                try {
                                    RemoteDeviceDataLogEntry record = new RemoteDeviceDataLogEntry();
                                    // Only logtype 1 puts its text into the record. Rows of other
                                    // types still add an empty RemoteDeviceDataLogEntry to the list.
                                    if (logtype == 1)
                                        record.setExceptionTraceLog(datalog);

                                    datalogs.add(record);
                                } catch (Exception ex) {

                                }
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return datalogs;
        }
    }

    /**
     * Returns the number of datalog rows removed, or 0 on a closed database or error.
     */
    int clearDatalogs(){
        synchronized (lock) {
            int deletedRows = 0;
            if (database != null && database.isOpen()) {
                try {
                    deletedRows = database.delete("table_datalog_cache", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return deletedRows;
        }

    }

    void saveDisabledZone(String zoneId) throws StorageException {
        synchronized (lock) {
            // Already-disabled zones return early, so the primary key insert below normally
            // succeeds for new ids.
            if(isZoneDisabled(zoneId)) //check is already disabled
                return;

            ContentValues values = new ContentValues();
            values.put("zone_id", zoneId);

            if (database != null && database.isOpen()) {
                lastRowId = (int) database.insert("table_disabled_zones", null, values);
                if (lastRowId == -1)
                    throw new StorageException("Unable to store data");
            }
        }
    }

    /**
     * Returns all disabled zone ids, or an empty list when there are none or the query fails.
     */
    ArrayList<String> getDisabledZones() {
        synchronized (lock) {
            ArrayList<String>  zoneIds = new ArrayList<String>();
            Cursor cursor = null;
            try {
                if (database != null) {
                    cursor = database.rawQuery("SELECT * FROM table_disabled_zones", null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                do {
                                    String zoneId = cursor.getString(cursor.getColumnIndex("zone_id"));
                                    zoneIds.add(zoneId);
                                } while (cursor.moveToNext());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }


            return zoneIds;
        }
    }

    /**
     * Any query error yields false, treating the zone as enabled.
     */
    boolean isZoneDisabled(String zoneId){
        synchronized (lock) {

            boolean isDisabled = false;
            Cursor cursor = null;

            try {

                cursor = database.rawQuery("SELECT * FROM table_disabled_zones WHERE zone_id=?", new String[]{zoneId});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {

                        isDisabled = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return isDisabled;
        }
    }

    /**
     * Returns 1 when the zone was disabled and is now removed, otherwise 0.
     */
    int deleteDisabledZone(String zoneId){
        synchronized (lock) {
            int deletedRows = 0;
            if (database != null && database.isOpen()) {
                try {
                    deletedRows = database.delete("table_disabled_zones", "zone_id = ?", new String[]{zoneId});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return deletedRows;
        }

    }
}
