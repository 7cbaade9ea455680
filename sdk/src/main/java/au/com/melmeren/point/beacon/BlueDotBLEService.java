/*
 * Android service that scans for registered BLE beacons in repeating cycles: a scan window, then
 * processing, then a cool-off. The synchronized state machine in handleEvent decides what each
 * event does in each state. Scan callbacks add sightings to mDiscoveredBeacons; at the end of a
 * window, eventHandlerDiscoveryDone matches them to the beacons in mBeacons by MAC address,
 * reports entries and exits to the BeaconListener and counts missed cycles. Delays are posted as
 * tasks on mTimeoutHandler, and every post in this class follows a full clear of that handler.
 */
package au.com.melmeren.point.beacon;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconDetection;
import au.com.melmeren.point.BluetoothNotEnabledError;
import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.BlueDotPointService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BlueDotBLEService extends Service {

    private static final String TAG = "BlueDotBLEService";
    /**
     * Length of a scan window: eventHandlerStartDiscovery posts DiscoveryTimeoutTask with this
     * delay.
     */
    private static final int DISCOVERY_CYCLE_ms = 1000;
    /**
     * Delay before CoolOffTimeoutTask runs after a window that leaves beacons still registered.
     */
    private static final int COOLOFF_CYCLE_ms = 10000;
    /**
     * A beacon is checked out once its consecutive missed windows exceed this value, that is, on
     * the sixth miss in a row.
     */
    private static final int CHECKOUT_CYCLES = 5;

    /**
     * Runs the timeout tasks; it is created in onCreate, so it posts to the main thread's looper.
     */
    private Handler mTimeoutHandler;

    /**
     * Current state; it is changed only inside handleEvent, apart from the initial values set in
     * onCreate.
     */
    private BeaconState mState;
    /**
     * Receiver of entry and exit notifications; when it is null, discovery still updates miss
     * counts but reports nothing.
     */
    private BeaconListener mListener;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Sightings from the current scan window, written by the scan callbacks in this package and
     * cleared when each window starts. Because sightings compare by address, only the first
     * sighting of a device in a window is kept.
     */
    Set<BeaconSighting> mDiscoveredBeacons;

    // map containing all the missed discovery cycles for seen beacons
    private Map<Beacon, Integer> mBeacons;

    /**
     * Shared holder for whichever scan callback type the device's API level uses, kept so that
     * stopScan gets the same instance that was passed to startScan.
     */
    private Object mScanCallback;

    /**
     * Registered in onCreate for Bluetooth state changes and unregistered in onDestroy.
     */
    private BroadcastReceiver mBluetoothStateReceiver = new BluetoothStateReceiver(this);


    @Override
    public void onCreate() {
        super.onCreate();
        // Starts disabled and moves to stopped only if Bluetooth is already on, so a first
        // addBeacon with Bluetooth off reports an error instead of scanning.
        mState = BeaconState.STATE_DISABLED;
        mDiscoveredBeacons = new HashSet<>();
        mBeacons = new HashMap<Beacon, Integer>();
        mTimeoutHandler = new Handler();
        if (!getBluetoothAdapter().isEnabled()) {
            Log.e(TAG, "onCreate(): Bluetooth not enabled");
        } else {
            mState = BeaconState.STATE_STOPPED;
        }
        // bluetooth enable/disable broadcast receiver
        final IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A scan or cool-off in progress ends with the service.
        stopDiscovery();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBluetoothStateReceiver);
    }

    /**
     * Every bind receives this same binder.
     */
    private final IBinder mBinder = new BlueDotBLEBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setDiscoveryCallback(BeaconListener listener) {
        mListener = listener;
    }
    public void resumeDiscovery() {
        // With no registered beacons nothing happens; otherwise only the stopped state acts on a
        // resume, by starting a new window.
        if ( mBeacons.size() > 0 ) {
            handleEvent(BeaconEvent.EVENT_RESUME_REQUEST);
        }
    }

    public void stopDiscovery() {
        // A stop while discovering or cooling off halts the scan and timers, and a stop while a
        // scan is pending returns to disabled; other states ignore it.
        handleEvent(BeaconEvent.EVENT_STOP_REQUEST);
    }

    public void addBeacon(Beacon beacon) {
        // A beacon that is already registered keeps its miss count, but a reloaded instance takes
        // the old one's place, so detections carry the instance that the rules hold.
        if (!mBeacons.containsKey(beacon)) {
            mBeacons.put(beacon, 0);
            // Only a newly registered beacon sends a start request. From the stopped state it
            // starts a window, when disabled it records a pending scan, and while a cycle is
            // already running it is ignored.
            handleEvent(BeaconEvent.EVENT_START_REQUEST);
        } else {
            // remove runs first, as put's argument, so the old key object leaves the map and the
            // new instance becomes the key with the same count; a plain put would keep the old
            // key.
            mBeacons.put(beacon, mBeacons.remove(beacon));
        }
    }

    /**
     * Looks the adapter up once through BluetoothManager and caches it; the result is null if the
     * manager is unavailable.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getApplicationContext()
                            .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        return mBluetoothAdapter;
    }

    private void reportServiceError(BDError error) {
        // Errors go out as a local broadcast carrying the error as an extra, not through the
        // listener.
        Intent intent = new Intent(BlueDotPointService.SERVICE_ERROR);
        intent.putExtra(BlueDotPointService.EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Synchronized so that concurrent callers apply events one at a time; any event not listed for
     * the current state is ignored.
     */
    final synchronized void handleEvent(BeaconEvent new_event) {
        switch(mState) {
            case STATE_DISABLED:
                switch (new_event) {
                    case EVENT_START_REQUEST:
                        reportServiceError(new BluetoothNotEnabledError());
                        // The scan is remembered as pending, so Bluetooth coming on starts it
                        // without another request.
                        mState = BeaconState.STATE_DISABLED_SCANPENDING;
                        break;
                    case EVENT_BLUETOOTH_ON:
                        mState = BeaconState.STATE_STOPPED;
                        break;
                }
                break;
            case STATE_DISABLED_SCANPENDING:
                switch (new_event) {
                    case EVENT_BLUETOOTH_ON:
                        eventHandlerStartDiscovery();
                        mState = BeaconState.STATE_DISCOVERING;
                        break;
                    case EVENT_STOP_REQUEST:
                        // A stop while waiting for Bluetooth just drops the pending scan.
                        mState = BeaconState.STATE_DISABLED;
                        break;
                }
                break;
            case STATE_STOPPED:
                switch (new_event) {
                    case EVENT_START_REQUEST:
                        eventHandlerStartDiscovery();
                        mState = BeaconState.STATE_DISCOVERING;
                        break;
                    case EVENT_RESUME_REQUEST:
                        eventHandlerStartDiscovery();
                        mState = BeaconState.STATE_DISCOVERING;
                        break;
                    case EVENT_BLUETOOTH_OFF:
                        mState = BeaconState.STATE_DISABLED;
                        break;
                }
                break;
            case STATE_DISCOVERING:
                switch (new_event) {
                    case EVENT_STOP_REQUEST:
                        eventHandlerStopDiscovery();
                        mState = BeaconState.STATE_STOPPED;
                        break;
                    case EVENT_BLUETOOTH_OFF:
                        // Bluetooth going off mid-window reports the error, cancels pending
                        // timeouts and waits in the pending state, so discovery restarts when
                        // Bluetooth comes back.
                        reportServiceError(new BluetoothNotEnabledError());
                        eventHandlerStopTimers();
                        mState = BeaconState.STATE_DISABLED_SCANPENDING;
                        break;
                    case EVENT_DISCOVERY_TIMEOUT:
                        // The window is over: its results are processed and the next task is
                        // posted before the state changes.
                        eventHandlerDiscoveryDone();
                        mState = BeaconState.STATE_COOLINGOFF;
                        break;
                }
                break;
            case STATE_COOLINGOFF:
                switch (new_event) {
                    case EVENT_STOP_REQUEST:
                        eventHandlerStopDiscovery();
                        mState = BeaconState.STATE_STOPPED;
                        break;
                    case EVENT_BLUETOOTH_OFF:
                        reportServiceError(new BluetoothNotEnabledError());
                        // As in discovering, Bluetooth going off leaves the cycle waiting to
                        // restart once Bluetooth is on.
                        eventHandlerStopTimers();
                        mState = BeaconState.STATE_DISABLED_SCANPENDING;
                        break;
                    case EVENT_COOLOFF_TIMEOUT:
                        // After cool-off a new window begins; the loop of discovering and cooling
                        // off continues until a stop request or Bluetooth going off.
                        eventHandlerStartDiscovery();
                        mState = BeaconState.STATE_DISCOVERING;
                        break;
                }
                break;
        }
    }

    private void eventHandlerStartDiscovery() {
        // API 21 and up scan through BluetoothLeScanner, and API 18 to 20 through the adapter's
        // startLeScan; older devices do not scan at all, though the timeout is still posted.
        if ( Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            getBluetoothAdapter().getBluetoothLeScanner().startScan( getScanCallback() );
        } else if ( Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2 &&
                Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP ) {
            getBluetoothAdapter().startLeScan( getLeScanCallback() );
        }

        // Each window starts with no sightings, so matches come only from this window.
        mDiscoveredBeacons.clear();

        // Removing with a null token clears every pending task, so no earlier timeout can fire
        // into the new window.
        mTimeoutHandler.removeCallbacksAndMessages(null);

        DiscoveryTimeoutTask task = new DiscoveryTimeoutTask(this);
        mTimeoutHandler.postDelayed(
                task,
                DISCOVERY_CYCLE_ms);
    }

    private void eventHandlerStopDiscovery() {
        if ( Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP ) {
            getBluetoothAdapter().getBluetoothLeScanner().stopScan( getScanCallback() );
        } else if ( Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP ) {
            getBluetoothAdapter().stopLeScan( getLeScanCallback() );
        }

        // Cancels whatever timeout was pending, so no task runs after the stop.
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    private void eventHandlerDiscoveryDone() {
        if ( Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP ) {
            getBluetoothAdapter().getBluetoothLeScanner().stopScan( getScanCallback() );
        } else if ( Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP ) {
            getBluetoothAdapter().stopLeScan( getLeScanCallback() );
        }

        Set<BeaconDetection> detections = new HashSet<>();
        Set<BeaconDetection> checkouts = new HashSet<>();

        // An explicit iterator is used so a checked-out beacon can be removed during the loop.
        Iterator<Map.Entry<Beacon, Integer>> itBeacons =
                mBeacons.entrySet().iterator();
        while ( itBeacons.hasNext() ) {
            Map.Entry<Beacon, Integer> beaconEntry = itBeacons.next();
            Beacon beacon = beaconEntry.getKey();
            int missedCycles = beaconEntry.getValue();

            boolean beaconDiscovered = false;
            if ( mDiscoveredBeacons != null &&
                    mDiscoveredBeacons.size() > 0 ) {
                // A beacon with a null or empty MAC address never matches, so it keeps missing
                // windows and is eventually checked out.
                if (beacon.getMacAddress() != null && beacon.getMacAddress().length() > 0){
                    for (BeaconSighting sighting : mDiscoveredBeacons) {
                        if (isEqualMACAddress(beacon.getMacAddress(), sighting.getAddress())) {
                            beaconDiscovered = true;
                            BeaconDetection detection = new BeaconDetection();
                            detection.setBeacon(beacon);
                            // A tx power of exactly 1 yields Unknown proximity instead of a
                            // distance estimate.
                            if (beacon.getTxPower() == 1) {
                                detection.setProximity(Proximity.Unknown);
                            } else {
                                detection.setProximity(sighting.proximityAt(beacon.getTxPower()));
                            }
                            detections.add(detection);
                        }
                    }
                }
            }

            if ( !beaconDiscovered ) {
                missedCycles++;
                // Example: a beacon with count 5 that misses again reaches 6, which exceeds
                // CHECKOUT_CYCLES, so it is reported with Far proximity and dropped from mBeacons.
                // After that it must be added again to be tracked.
                if ( missedCycles > CHECKOUT_CYCLES ) {
                    BeaconDetection checkout = new BeaconDetection();
                    checkout.setBeacon(beacon);
                    checkout.setProximity(Proximity.Far);
                    checkouts.add(checkout);
                    itBeacons.remove();
                } else {
                    // A miss below the limit only stores the incremented count.
                    beaconEntry.setValue(missedCycles);
                }
            } else {
                // ONLY reset timeouts once discovery is confirmed
                beaconEntry.setValue(0);
            }
        }

        // report detections and checkouts to the listener
        if (mListener != null) {
            // Only non-empty sets are reported, and both calls pass null as the second argument.
            if ( detections.size() > 0 ) {
                mListener.notifyRegionsEntered( detections, null );
            }
            if ( checkouts.size() > 0 ) {
                mListener.notifyRegionsExited( checkouts, null );
            }
        }

        // With every beacon checked out, no cool-off is scheduled; EmptyBeaconsTask is posted to
        // run right away instead.
        if ( mBeacons.isEmpty() ) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            EmptyBeaconsTask task = new EmptyBeaconsTask(this);
            mTimeoutHandler.post(task);
        } else {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            CoolOffTimeoutTask task = new CoolOffTimeoutTask(this);
            mTimeoutHandler.postDelayed(task, COOLOFF_CYCLE_ms);
        }
    }

    private void eventHandlerStopTimers() {
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback getLeScanCallback()
    {
        if ( mScanCallback == null ) {
            mScanCallback = new BeaconLeScanCallback(this);
        }

        // Each device's API level reaches only one of the two getters, so the shared field always
        // holds the type this cast expects.
        return (BluetoothAdapter.LeScanCallback)mScanCallback;
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if ( mScanCallback == null ) {
            mScanCallback = new BeaconScanCallback(this);
        }
        return (ScanCallback)mScanCallback;
    }

    /**
     * Compares addresses ignoring case and treating '-' and ':' as the same separator, so
     * AA-BB-CC-DD-EE-FF matches aa:bb:cc:dd:ee:ff.
     */
    private boolean isEqualMACAddress(String address1, String address2) {
        String normalizedAddress1 = address1.replace("-", ":");
        String normalizedAddress2 = address2.replace("-", ":");

        if ( normalizedAddress1.equalsIgnoreCase(normalizedAddress2) ) {
            return true;
        }

        return false;
    }
}
