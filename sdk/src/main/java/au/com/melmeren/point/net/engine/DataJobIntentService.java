package au.com.melmeren.point.net.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import au.com.melmeren.point.net.engine.b.b;
import au.com.melmeren.point.net.engine.b.c;
import au.com.melmeren.point.net.engine.b.d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Service that sends data requests to the backend using JobIntentService.
 * When no network is available, a job is scheduled that runs once a network is connected.
 */
public class DataJobIntentService extends JobIntentService {

    /**
     * Connect and read limits in milliseconds: 60 000 ms connect, 120 000 ms (two minutes) read.
     * Only sendPost applies them.
     */
    private static final int CONNECTION_TIMEOUT =  60 * 1000; //60 seconds
    private static final int READ_TIMEOUT = 120000;
    Context context;
    ResultReceiver receiver;

    /**
     * A constant to identify the jobs performed by
     * the service
     */
    static final int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service
     * @param context
     * @param work
     */
    static void enqueueWork(Context context, Intent work) {
        // Every work item for this service uses JOB_ID, since JobIntentService expects one job id
        // per service class.
        enqueueWork(context, DataJobIntentService.class, JOB_ID, work);
    }

    /**
     * The wakelock held while a request is running
     */
    private PowerManager.WakeLock mLogicWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        //store the context
        context = getApplicationContext();
        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // One partial wake lock per service instance. It keeps the CPU running with the screen off
        // and is acquired and released around each request.
        mLogicWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataJobIntentService wakelock");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Any exception from reading the extras or routing is only logged. The work item still
        // completes, and the receiver may get no reply.
        try{
            //get the serializable  data object
            ad data = (ad)intent.getSerializableExtra("RequestData");
            //get the receiver from the intent
            receiver = intent.getParcelableExtra("receiver");

            //Check connectivity, unless this is a data logger request
            if (!intent.getAction().equals("DataLogger") && !isNetworkAvailable()){

                //If connectivity is not available, schedule a job if the api level is 23 or higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    scheduleJob(data.b());

                //Let the calling receiver know about a network error
                processNetworkError("Network is not available");
                // On API 23 and up, a job keyed by data.b() will retry once a network connects.
                // Below 23 the request is dropped after the error is reported.
                return;
            }

            //Route the intent as according to the request type
            //1 indicates the legacy point end point, anything else the blue dot end point

            if(data.b() ==1)
                // for legacy urls uses sendget
                sendGet(intent);
            else
                // for blue dot service urls , uses send post
                sendPost(intent,data);
        } catch (Exception ex){
            ak.a("Exception occured :  intent"+intent +" "+ex.getMessage(), context, true, true);
        }
    }

    /**
     * Sends a request to the reciever regarding the Network error
     * @param error
     */
    private void processNetworkError(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("NetworkError", error);
        // Result code 0 with key "NetworkError" marks failure. processResult sends RESULT_OK with
        // key "JSONResponse". Both need a non-null "receiver" extra.
        receiver.send(0, bundle);
    }

    /**
     * Sends response  regarding to the receiver from the method .
     * @param result
     */
    private void processResult(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("JSONResponse", result);
        receiver.send(Activity.RESULT_OK, bundle);
    }

    /**
     * Method to send http get request
     * @param intent
     */
    private void sendGet(Intent intent) {

        //Return if network is not available
        if (!isNetworkAvailable()){
            // Checked again because DataLogger requests skip the check in onHandleWork. Unlike
            // that path, no retry job is scheduled here.
            processNetworkError("Network is not available");
            return;
        }

        //Acquire the wake lock
        acquireWakeLock();

        // create the serializer
        an legacyJSONCreator = new an();
        URL url = null;
        OutputStream os = null;
        HttpsURLConnection conn = null;
        StringBuffer responseBuffer = null;

        // Get the config object, to derive the endpoint url
        // Endpoint URL, any debug url is read from config
        c_2 config = c_2.a(context);
        // If there is debug url in the config, the same url is used,
        // else production url is selected
        String urlString = config.c()!=null? config.c():getEndpointUrl()+ config.a()+".json";

        // A debug url from config replaces the whole url. Otherwise base + a() + ".json" is used,
        // e.g. base "B/" and a() "K" give "B/K.json". The finally block releases the wake lock on
        // every path.
        try {
            //Open the connection and send request to connection
            conn = (HttpsURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json");
            //Set the custom ssl socket factory for the request
            conn.setSSLSocketFactory(new au.com.melmeren.point.net.engine.d.e());
            //Wait for the response
            int responseCode = conn.getResponseCode();

            // Only a 200 reply reads the body. Any other code leaves responseBuffer null, and that
            // null is the failure signal below.
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String responseString;

                responseBuffer = new StringBuffer();

                // readLine drops line terminators, so a multi-line body is joined without
                // newlines.
                while ((responseString = br.readLine()) != null) {
                    responseBuffer.append(responseString);
                }

                br.close();
                conn.getInputStream().close();
            }

            if (responseBuffer != null) {
                //Send response to the receiver
                processResult(responseBuffer.toString());
                ak.a("DJS sendGet() Success:  ", context, true,true);
            } else {
                // 404 and 403 send their own message to the receiver; other non-200 codes send
                // the code.
                if(responseCode ==404)
                    processNetworkError("API Key Not Found");
                else if(responseCode ==403)
                    processNetworkError("Access Denied");
                else
                    processNetworkError("HTTP error " + responseCode);
                ak.a("DJS sendGet() Fail:  ", context, true,true);
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            // SocketTimeoutException must stay ahead of IOException, which it extends, or its
            // catch would not compile.
            processNetworkError("Out of Memory");
        } catch (SocketTimeoutException e) {
            processNetworkError("Http socket Time out");
        } catch (SecurityException e) {
            processNetworkError("Exception: " + e.getMessage());
        } catch (IOException e) {
            processNetworkError("IOError: " + e.getClass().getSimpleName() + " in communication with backend");
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } catch (Exception e) {
            processNetworkError("Exception: " + e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            //Release wake lock
            releaseWakeLock();
            //Disconect connection
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Method to send http post
     * @param intent
     * @param data
     */
    private void sendPost(Intent intent, ad data) {

        //Acquire wake lock
        acquireWakeLock();

        //Create json creator and initialize empty objects
        an jsonCreator = new an();
        URL url = null;
        OutputStream os = null;
        HttpsURLConnection conn = null;
        StringBuffer responseBuffer = null;
        InputStream inputStream = null;

        // Get the config object, to derive the endpoint url
        // Endpoint URL, any debug url is read from config
        c_2 config = c_2.a(context);
        // Endpoint URL
        // If there is debug url in the config, the same url is used,
        // else production url is selected
        String urlString = config.b()!=null? config.b():getEndpointUrl();

        // The body is serialized before the connection opens, so its byte length is known for
        // fixed-length streaming.
        try {

            //Forms the json in string form
            String outputString = jsonCreator.a(data.a()).toString();
            // Encoded with the platform default charset, which is UTF-8 on Android.
            byte[] outputInBytes = outputString.getBytes();

            //Open connection and configure
            conn = (HttpsURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            // This must be the byte count, not outputString.length(). Multi-byte characters make
            // the two differ, and writing a different number of bytes throws an IOException.
            conn.setFixedLengthStreamingMode(outputInBytes.length);
            conn.setRequestProperty("Content-Type", "application/json");
            //Set the custom SSL socket factory for the request
            conn.setSSLSocketFactory(new au.com.melmeren.point.net.engine.d.e());

            //Send request
            os = conn.getOutputStream();
            os.write(outputInBytes);

            // Closing the output stream completes the fixed-length body before the response is
            // requested.
            if (os != null)
                os.close();

            //Wait for response
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String responseString;

                responseBuffer = new StringBuffer();

                while ((responseString = br.readLine()) != null) {
                    responseBuffer.append(responseString);
                }

                if (br != null)
                    br.close();

                if (inputStream != null)
                    inputStream.close();
            }

            // Unlike sendGet, every non-200 code ends here as "Zero response from backend".
            if (responseBuffer != null) {
                //Send response to the receiver
                processResult(responseBuffer.toString());
                ak.a("DJS sendPost() Sucess:  ", context, true,true);
            } else {
                //Received zero response
                processNetworkError("Zero response from backend");
                ak.a("DJS sendPost() Fail:  ", context, true,true);
            }
        } catch (OutOfMemoryError e) {
            processNetworkError("Out of Memory");
        } catch (SocketTimeoutException e) {
            processNetworkError("Http socket Time out");
        } catch (SecurityException e) {
            processNetworkError("Exception: " + e.getMessage());
        } catch (IOException e) {
            processNetworkError("IOError: " + e.getClass().getSimpleName() + " in communication with backend");
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } catch (Exception e) {
            processNetworkError("Exception: " + e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            //Release the wake lock
            releaseWakeLock();
            //Disconnect the connection
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * JobScheduler exists from API 21. The only caller runs on API 23 and up.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    /**
     * Method to check if a  specific job Id is schedules
     * @param jobId
     * @return
     */
    private boolean isJobServiceOn(int jobId){
        //Obtain the job scheduler instance
        JobScheduler jobScheduler = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getAllPendingJobs lists only this app's jobs, so an id matches only jobs this app
        // scheduled.
        boolean hasBeenScheduled = false;

        //Loop over the jobs to see is there is one present with the given id
        for ( JobInfo jobInfo : jobScheduler.getAllPendingJobs() ) {
            if ( jobInfo.getId() == jobId ) {
                hasBeenScheduled = true;
                break;
            }
        }
        return hasBeenScheduled;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    /**
     * Method to schedule a job, with the job Id
     * @param jobId
     */
    private void scheduleJob(int jobId) {

        //Do nothing if a job is already pending
        if(isJobServiceOn(jobId))
            return;

        //get the android job scheduler
        JobScheduler jobScheduler = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        //Create a component to be the jon service
        ComponentName componentName = new ComponentName(context,DataJobScheduler.class);

        //Configure the job info
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName );
        // The job starts DataJobScheduler once any network connects. Without setPersisted it does
        // not survive a reboot.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        //Add it to schedule
        jobScheduler.schedule(builder.build());

        ak.a("DS run() Adding Job ID:  " + jobId, context, true, true);

        // Exceptions from this log entry are ignored. By this point the job is already scheduled.
        try {

            b log = new b(d.log, c.a(au.com.melmeren.point.net.engine.b.f.info, "Adding Job ID:  "+jobId, null, "DataJobIntentService", null, "scheduleJob()", 208));
            au.com.melmeren.point.net.engine.b.h.a(context).a(log);

        } catch (Exception ex ) {

        }
    }

    /**
     * Method to find out if any network is available
     * @return
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Method returns the endpoint url
     * @return
     */
    private String getEndpointUrl(){
        b_2 endpointBuilder = new b_2();
        return endpointBuilder.m();
    }

    /**
     * Method to acquire the wake lock
     */
    private void acquireWakeLock() {
        try {
            // The lock is reference-counted and has no timeout, so every acquire must be matched
            // by one release.
            mLogicWakeLock.acquire();
        } catch (Exception e) {
            Log.e("DataJobIntentService", "acquireWakeLock()" + ": " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Method to release the wake lock
     */
    private void releaseWakeLock() {
        try {
            // Releasing a lock that is not held throws a RuntimeException. That happens, for
            // example, when cancel() runs after a request has already released it, and it is
            // caught and logged here.
            mLogicWakeLock.release();
        } catch (Exception e) {
            Log.e("DataJobIntentService", "releaseWakeLock()" + ": " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Cancels the service, releases the wake lock
     */
    void cancel() {
        // Drops one hold only. A request still running will release again in its finally block.
        releaseWakeLock();
    }
}
