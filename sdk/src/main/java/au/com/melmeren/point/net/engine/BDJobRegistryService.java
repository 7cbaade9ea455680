/*
 * Runs as a JobScheduler job that starts the SDK's location sources and broadcast receivers.
 * onStartJob builds and connects a GoogleApiClient, whose onConnected callback starts fused
 * location updates delivered by PendingIntent to LocationUpdatesReceiver. For job id REQUEST_CODE
 * it also registers battery and connectivity receivers, enqueues START work to
 * BlueDotPointJobService, and subscribes this listener either to the platform LocationManager or
 * to a test location engine. Platform fixes reach onLocationChanged and go on to PointService
 * while i.a_3 is set. onStopJob removes receivers, updates and the client connection and, in
 * restart mode, sets an alarm that re-triggers BDJobBroadcastReceiver ten seconds later.
 */
package au.com.melmeren.point.net.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;

import au.com.melmeren.point.net.engine.c.a;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * For API 22 and above
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public final class BDJobRegistryService extends JobService implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Serves as the job id handled in onStartJob and as the request code of the alarm
     * PendingIntent in setServiceAlarm, whose broadcast also carries it as the requestCode extra.
     */
    public static final int REQUEST_CODE = 786;
    private static final String TAG = BDJobRegistryService.class.getSimpleName();

    //location updates interval - 1 sec
    private static final long UPDATE_INTERVAL = 1000;

    //fastest updates interval - 0.5 sec
    //location updates will be received if another app is requesting the location
    // updates more frequently than this value
    private static final long FASTEST_UPDATE_INTERVAL = 500;

    //Max wait time for notification messages
    // notifications may be delayed by up to this time.
    private static final long MAX_WAIT_TIME = 3000;

    /**
     * Copied from the job extras in onStartJob; onStopJob reads it to decide on the restart alarm,
     * and setServiceAlarm passes it on as the background-mode extra.
     */
    boolean restartMode;

    /**
     * Set only on the platform path; on the test-engine path it stays null, which is why onStopJob
     * checks it before removing updates.
     */
    LocationManager mLocationManager;
    private a mTestLocationEngine;

    /**
     * Holds the parameters of the most recent onStartJob call.
     */
    JobParameters params;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;


    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        params = jobParameters;
        int jobId = jobParameters.getJobId();

        ak.a("-- onStartJob()", BDJobRegistryService.this, true, true);

        // A missing restartMode extra reads as false.
        restartMode = jobParameters.getExtras().getBoolean("restartMode");

        // Build GoogleApi client to start location updates request
        buildGoogleApiClient();

        // Only REQUEST_CODE gets receivers, enqueued work and a location listener; any other job
        // id only has the GoogleApiClient built and the job kept running.
        switch (jobId) {

            case REQUEST_CODE: {

                registerBroadcasts(getApplicationContext());

                Intent intent = new Intent(this, BlueDotPointJobService.class);
                // The restart flag becomes the worker's background mode, which onHandleWork reads
                // to call i.a(true) or i.a(false).
                intent.putExtra(BlueDotPointJobService.EXTRA_BACKGROUND_MODE, jobParameters.getExtras().getBoolean("restartMode"));

                intent.setAction("START");
                BlueDotPointJobService.enqueueWork(getApplicationContext(),intent);
                ak.a("-- BlueDotPointService work enqueued",BDJobRegistryService.this, true, true);

                Criteria criteria = null;
                // al.a(...).e() picks the location source: false uses the platform
                // LocationManager, true builds a test engine and hands it al.a(...).d() before it
                // is started further down.
                if(!al.a(getApplicationContext()).e()){
                    mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                }
                else{
                    mTestLocationEngine = a.a(this.getApplicationContext(), this);
                    mTestLocationEngine.b(al.a(getApplicationContext()).d());
                }
                if (mLocationManager != null) {
                    // Coarse accuracy with speed and bearing required lets the platform pick a
                    // provider that can report motion, with no limit on power use.
                    criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                    criteria.setBearingRequired(true);
                    criteria.setSpeedRequired(true);
                    criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

                    /* Request location update from LocationManager with the criteria and this listener */
                    try {
                        // Either fine or coarse permission is enough. Without both, returning
                        // false tells JobScheduler the job is finished, so the receivers are
                        // unregistered first; the work enqueued above stays in place.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                ||
                                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            // Updates come no more often than every 10000 ms and only after at
                            // least 20 m of movement, and are delivered to onLocationChanged on
                            // the main looper.
                            mLocationManager.requestLocationUpdates(10000, 20, criteria, this,
                                    BDJobRegistryService.this.getMainLooper());
                        }
                        else{
                            /* No location permission granted */
                            unRegisterBroadcasts(getApplicationContext());
                            return false;
                        }
                    } catch (Exception e) {
                        // A failed request is only logged; the job still returns true and the
                        // fused updates started from onConnected are not affected.
                        ak.a("-- requestLocationUpdates() failed: " + e.getMessage(), BDJobRegistryService.this, true, true);
                    }

                } else if (mTestLocationEngine != null) {
                    // The test engine, created with this service, is started with the GPS provider
                    // name.
                    mTestLocationEngine.a(LocationManager.GPS_PROVIDER);
                }

                break;
            }

            default:
                break;
        }

         /* return true as there is more work to be done with this job. */
        return true;
    }

    /**
     * Builds and connects the client only once per service instance, so repeated onStartJob calls
     * don't create duplicate clients or requests; connect() is asynchronous and onConnected later
     * reads mLocationRequest, which is created right after it.
     */
    private void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        createLocationRequest();
    }

    /**
     * Asks for high-accuracy fused fixes every 1000 ms, accepts them as often as every 500 ms, and
     * lets the system batch deliveries by up to 3000 ms, so one delivery can carry about three
     * fixes.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
    }


    /**
     * The same component, action and request code 0 give a matching PendingIntent on every call,
     * so removeLocationUpdates cancels exactly the registration made in requestLocationUpdates.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesReceiver.class);
        intent.setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing unless i.a_3 is set. Each registration has its own try, so a failure with the
     * battery receiver doesn't stop the connectivity one; both are registered on the application
     * context.
     */
    private void registerBroadcasts(Context context) {
        if (!i.a_3) {
            return;
        }

        try {
            BroadcastReceiver mAppUpdateBroadcastReceiver = PointService.e(context).p();

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
            // battery state right after registering.
            getApplicationContext().registerReceiver(mAppUpdateBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception ignored) {

        }

        try {
            p.a mDataLoggingConnectivityReceiver;
            mDataLoggingConnectivityReceiver = p.a(context).b();

            IntentFilter connectivityIntentFilter = new IntentFilter();
            connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            getApplicationContext().registerReceiver(mDataLoggingConnectivityReceiver, connectivityIntentFilter);
        } catch (Exception ignored) {

        }
    }

    /**
     * Looks up the same receiver instances and unregisters each from both the application context
     * and the service context; unregistering from a context a receiver isn't registered with
     * throws, and the empty catches absorb that, so calling this with nothing registered has no
     * effect.
     */
    private void unRegisterBroadcasts(Context context) {
        if (!i.a_3) {
            return;
        }

        BroadcastReceiver mAppUpdateBroadcastReceiver = PointService.e(context).p();

        p.a mDataLoggingConnectivityReceiver;
        mDataLoggingConnectivityReceiver = p.a(context).b();

        if (mAppUpdateBroadcastReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(mAppUpdateBroadcastReceiver);
            } catch (Exception e) {
            }

            try {
                unregisterReceiver(mAppUpdateBroadcastReceiver);
            } catch (Exception e) {
            }
        }

        if (mDataLoggingConnectivityReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(mDataLoggingConnectivityReceiver);
            } catch (Exception e) {
            }

            try {
                unregisterReceiver(mDataLoggingConnectivityReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * mGoogleApiClient is non-null here because onStartJob always builds it before returning.
     * Returning true asks JobScheduler to reschedule the job.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {

         /*un-register all registered broadcast receivers*/
        unRegisterBroadcasts(getApplicationContext());

        /*Remove location Updates before Stopping Service*/
        removeLocationUpdates();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

        mGoogleApiClient.disconnect();

        // Only while i.a_3 is still set does restart mode add an alarm that re-sends START to
        // BDJobBroadcastReceiver after 10000 ms, on top of JobScheduler's own reschedule.
        if (restartMode && i.a_3) {
            setServiceAlarm(getApplicationContext(), 10000);
        }

        ak.a("-- onStopJob()",  BDJobRegistryService.this, true, true);

        return true;
    }

    /**
     * Once i.a_3 is cleared, the next platform fix unsubscribes this listener instead of being
     * forwarded.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (i.a_3) {
            PointService.e(getApplicationContext()).onLocationChanged(location);
        } else {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void removeLocationUpdates() {
        ak.a("-- Removing location updates",  getApplicationContext(), true, true);
        // Removal is matched by the PendingIntent from getPendingIntent, not by a listener.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(getPendingIntent());

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Fused updates start only when the client reports it is connected, not directly from
     * onStartJob.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        ak.a("-- GoogleApiClient connected",BDJobRegistryService.this, true, true);
        requestLocationUpdates();
    }

    public void requestLocationUpdates() {
        try {
            ak.a("-- Starting location updates",  getApplicationContext(), true, true);
            // Without location permission this throws SecurityException, which is only printed, so
            // the job keeps running without fused updates.
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(
                    mLocationRequest,
                    getPendingIntent());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; nothing here reconnects the client or restarts updates.
        ak.a("-- GoogleApiClient onConnectionSuspended",BDJobRegistryService.this, true, true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        ak.a("-- GoogleApiClient onConnectionFailed",BDJobRegistryService.this, true, true);
    }

    /**
     * set Service Alarm
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void setServiceAlarm(Context context, long timeInMillis) {
        // Fires a START broadcast at BDJobBroadcastReceiver timeInMillis from now, carrying the
        // restart flag and REQUEST_CODE; for example, 10000 from onStopJob makes it fire about ten
        // seconds later.
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        assert alarm != null;

        Intent i = new Intent(context, BDJobBroadcastReceiver.class);
        i.setAction("START");
        i.putExtra(BlueDotPointJobService.EXTRA_BACKGROUND_MODE, this.restartMode);
        i.putExtra("requestCode", REQUEST_CODE);

        // With flags 0 an existing matching PendingIntent is returned unchanged, keeping the
        // extras it was first created with.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, i, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // AlarmClockInfo takes a wall-clock time, hence currentTimeMillis here while the other
            // branches use elapsedRealtime; alarm clocks also fire while the device is in Doze.
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + timeInMillis, pi);
            alarm.setAlarmClock(alarmClockInfo, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, set() may be deferred, so setExact is needed for the trigger time to
            // be kept.
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeInMillis, pi);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeInMillis, pi);
        }
    }
}
