/*
 * Carries SDK start and stop requests: work enqueued through enqueueWork runs in onHandleWork,
 * while intents delivered by startService are handled directly in onStartCommand. Both paths call
 * the worker from i.a(this), created in onCreate, with a() on START and b() on STOP, and store the
 * background-mode extra in the static backgroundMode, which all instances share and
 * isBackgroundMode exposes.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public final class BlueDotPointJobService extends JobIntentService {

    public static final String TAG = BlueDotPointJobService.class.getSimpleName();

    /**
     * Boolean extra read by both start paths; when absent it counts as false.
     */
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";
    /**
     * Fixed JobIntentService job id that all work enqueued through enqueueWork shares.
     */
    static final int JOB_ID = 1001;
    private i blueDotPointWorker;
    private static boolean backgroundMode;

    public static boolean isBackgroundMode() {
        return backgroundMode;
    }

    public static void setBackgroundMode(boolean backgroundMode) {
        BlueDotPointJobService.backgroundMode = backgroundMode;
    }

    public BlueDotPointJobService() {

    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BlueDotPointJobService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        blueDotPointWorker = i.a(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // STOP stops the worker and the service; returning here without calling super keeps
            // the intent out of the JobIntentService queue.
            if("STOP".equals(action)){
                ak.a("BlueDot service created. -- Stop SDK and stopSelf Called 1", this, true, true);
                blueDotPointWorker.b();

                /* Stop Bluedot job service */
                stopSelf();

                return START_NOT_STICKY;
            }else {
                // On O and later, while aj.a(this).k() is null, the intent goes to the default
                // JobIntentService handling instead of starting the worker here.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        && (aj.a(this).k() == null)) {
                    return super.onStartCommand(intent, flags, startId);
                }

                blueDotPointWorker.a();

                backgroundMode = intent.getBooleanExtra(EXTRA_BACKGROUND_MODE, false);

                // Background mode sets the restart policy: STICKY makes the system recreate the
                // service with a null intent after it is killed, which the code after this block
                // handles.
                if (backgroundMode) {
                    i.a(true);
                    ak.a("BlueDot service started as STICKY onStartCommand", this, true, true);
                    return START_STICKY;
                } else {
                    i.a(false);
                    ak.a("BlueDot service started as NOT_STICKY onStartCommand", this, true, true);
                    return START_NOT_STICKY;
                }

            }

        }

        // A null intent is what a sticky restart delivers; it is treated as background mode and
        // kept sticky.
        i.a(true);
        ak.a("BlueDot service started as STICKY intent is null", this, true, true);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ak.a("BDPS onDestroy() -- Service destroyed "+ak.a(10), this, true, true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        ak.a("-- onTaskRemoved service", this, true, true);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Runs on the JobIntentService worker thread; actions other than START and STOP do
        // nothing.
        if (intent.getAction().equals("START")) {

            blueDotPointWorker.a();

            backgroundMode = intent.getBooleanExtra(EXTRA_BACKGROUND_MODE, false);

            if (backgroundMode) {
                i.a(true);
                ak.a("BlueDot service started as STICKY", this, true, true);
            } else {
                i.a(false);
                ak.a("BlueDot service started as NOT_STICKY", this, true, true);
            }

        } else if (intent.getAction().equals("STOP")) {
            ak.a("-- Stopping the SDK 2", this, true, true);
            blueDotPointWorker.b();

            /* Stop Bluedot job service */
            stopSelf();
        }

    }
}
