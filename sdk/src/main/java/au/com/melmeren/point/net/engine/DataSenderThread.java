/*
 * Sends one JSON request to the backend over HTTPS on its own thread, leaving subclasses to supply
 * the payload and handle the outcome. run() asks buildPayload() for a BuiltPayload and checks
 * connectivity. It then posts the encoded record to the stored URL, or the configured endpoint if
 * none is stored, and passes either the parsed reply to onSuccess() or a message to onError(). A
 * partial wake lock is held from just before the connection until the finally block. With no
 * network on API 23 and later, a JobScheduler job that waits for any network is queued, with the
 * request type as its id.
 */
package au.com.melmeren.point.net.engine;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.util.Log;

import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.point.net.engine.support.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Subclasses implement the three abstract hooks; each instance is a Thread, so the send starts
 * with start(), and a Thread can be started only once.
 */
abstract class DataSenderThread extends Thread {
    Context context;
    private PowerManager.WakeLock wakeLock;
    private JobScheduler jobScheduler;


    public DataSenderThread(Context context) {
        this.context = context;
        // The lock is created once per instance but only acquired inside run(), after the payload
        // and network checks pass.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataService wakelock");
    }

    @Override
    public void run() {

        BuiltPayload builtPayload = buildPayload();
        // A null payload ends the thread quietly: no callback fires, no retry is scheduled and the
        // wake lock is never taken.
        if (builtPayload == null) return;

        // test we have network connection
        if (!isNetworkAvailable()) {

            // no network - on API 23+ schedule a job to retry, except for request type 1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request type 1 is never rescheduled. Other types use their own value as the job
                // id, so a second failure of the same type replaces the pending job rather than
                // adding another.
                if (builtPayload.getRequestType() != 1)
                    scheduleRetry(builtPayload.getRequestType());
            }

            // onError is reported even when a retry job has just been queued.
            onError("Network is not available");
            return;
        }

        // keep the device awake during the communication
        acquireWakeLock();

        TelegraphJsonCodec jsonMapper = new TelegraphJsonCodec();
        StringBuffer stringBuffer = null;
        InputStream serverInputStream = null;
        BufferedReader bufferedReader = null;
        //define OutStream
        OutputStream outputStream = null;
        HttpsURLConnection urlConnection = null;

        UserPreferencesStore preferencesStore = UserPreferencesStore.getInstance(context);
        String requestUrl = null;
        // A URL saved in user preferences takes priority over the engine configuration's URL.
        if (preferencesStore.getStoredUrl() != null) {
            requestUrl = preferencesStore.getStoredUrl();
        } else {
            requestUrl = getEndpointUrl();
        }

        try {

            // getBytes() uses the platform default charset; the byte count, not the character
            // count, must feed the fixed-length mode below.
            byte[] postData = jsonMapper.encodeRequest(builtPayload.getRecord()).toString().getBytes();
            URL url = new URL(requestUrl);

            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering it, so exactly
            // postData.length bytes must be written or the request fails.
            urlConnection.setFixedLengthStreamingMode(postData.length);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The cast above throws ClassCastException for a plain http URL, which lands in the
            // generic catch and is reported through onError.
            urlConnection.setSSLSocketFactory(new TlsSocketFactory());

            outputStream = urlConnection.getOutputStream();
            //writes data to the stream
            outputStream.write(postData);
            outputStream.close();

            int responseCode = urlConnection.getResponseCode();


            // Only HTTP 200 reads the body. Any other code leaves stringBuffer null, which gives
            // the "Zero respond" error below. A 200 with an empty body yields "", so new
            // JSONObject("") throws and the generic catch reports it.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                serverInputStream = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(serverInputStream));
                stringBuffer = new StringBuffer();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                bufferedReader.close();

                serverInputStream.close();
            }

            if (stringBuffer != null) {
                String response = stringBuffer.toString();
                JSONObject jsonResponse = new JSONObject(response);
                Response syncResponse = jsonMapper.parseResponse(jsonResponse);

                onSuccess(response, syncResponse);

            } else {
                onError("Zero respond from backend");
            }
        } catch (SecurityException e) {
            onError("Exception: " + e.getMessage());
        } catch (IOException e) {
            onError("IOError: " + e.getClass().getSimpleName() + " in communication with backend");
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        } catch (Exception e) {
            onError("Exception: " + e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, "Exception: "
                    + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? e.getMessage() : ""));
            e.printStackTrace();
        } finally {
            // Runs on every path after the wake lock was acquired, including the early exceptions,
            // so the lock is released and the connection closed once per run.
            releaseWakeLock();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }


    /**
     * The job carries the request type in its extras under "requestType" and is set to need any
     * network type.
     */
    private void scheduleRetry(int requestType) {
        int jobID = requestType;
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName jobServiceName = new ComponentName(context, DataJobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobID, jobServiceName);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        PersistableBundle extras = new PersistableBundle();
        extras.putInt("requestType", requestType);
        builder.setExtras(extras);

        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);

        SessionLogger.logData("DS run() Adding Job ID: " + " " + jobID,context,true,true);
    }

    // call to notify the implementer about communication result
    abstract void onSuccess(String responseString, Response syncResponse);

    // call to notify the implementer about communication error
    abstract void onError(String errorMessage);

    // call to supply the implementer with the payload to be sent
    abstract BuiltPayload buildPayload();

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when there is no default network, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String getEndpointUrl() {
        return PointEngine.getInstance(context).getConfig().getUrl();
    }

    /**
     * Failures are logged and swallowed, so the send still goes ahead without the lock.
     */
    private void acquireWakeLock() {
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            Log.e("DataService", "acquireWakeLock()" + ": " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Releasing a lock that is not held throws; that is caught here, which matters because
     * release() may be called after run() has already released it.
     */
    private void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Exception e) {
            Log.e("DataService", "releaseWakeLock()" + ": " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Lets the owner drop the wake lock from outside run(), for example when abandoning the send.
     */
    void release() {
        releaseWakeLock();
    }
}
