/*
 * Performs one backend request per intent on IntentService's single worker thread and reports the
 * outcome to the ResultReceiver passed in the intent. onHandleIntent reads the request object and
 * receiver, checks connectivity except for the DataLogger action, and calls sendGet when
 * request.b() is 1 and sendPost otherwise; when offline on Android M and later it also schedules a
 * DataJobScheduler job that needs a network. Both senders hold a partial wake lock around the
 * HTTPS call and release it in a finally block. Results arrive as a JSONResponse string with
 * RESULT_OK, failures as a NetworkError string with code 0.
 */
package au.com.melmeren.point.net.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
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

public class DataIntentService extends IntentService {

    /**
     * Created once in onCreate and reused; wake locks are reference counted by default, so each
     * acquire in a sender has to be matched by the release in its finally block.
     */
    private PowerManager.WakeLock wakeLock;

    //the time constants in milliseconds
    private static final int CONNECTION_TIMEOUT = 60 * 1000;
    private static final int READ_TIMEOUT = 120 * 1000;

    Context context;

    /**
     * Set from each intent in onHandleIntent and replaced by the next; since IntentService handles
     * intents one at a time, each reply goes to the receiver of the intent being processed.
     */
    ResultReceiver receiver;

    public DataIntentService() {
        super("data-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        PowerManager powerManager = (PowerManager) context
                .getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataService::wakelock");
    }

    /**
     * Result code 0 with the message under NetworkError; receiver must already have been set by
     * onHandleIntent.
     */
    private void processNetworkError(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("NetworkError", error);
        receiver.send(0, bundle);
    }

    /**
     * Activity.RESULT_OK (-1) with the whole response body under JSONResponse.
     */
    private void processResult(String results) {
        Bundle bundle = new Bundle();
        bundle.putString("JSONResponse", results);
        receiver.send(Activity.RESULT_OK, bundle);
    }

    private void sendGet(Intent intent) {

        // This check comes before the wake lock is acquired, so the early return leaves nothing to
        // release.
        if (!isNetworkAvailable()) {
            processNetworkError("Network is not available");
            return;
        }

        acquireWakeLock();

        BufferedReader in = null;
        StringBuffer response = null;
        int responseCode = HttpsURLConnection.HTTP_OK;
        new an();

        URL url = null;
        HttpsURLConnection http = null;

        // A stored GET endpoint from c_2.c() is used as is; otherwise the URL is the base endpoint
        // plus c_2.a() plus ".json", e.g. base B and a() value K give B + K + ".json".
        c_2 endPointConfig = c_2.a(this.context);
        String appEndpoint = "";

        //Get Stored Endpoint
        String serverEndpoint = endPointConfig.c();

        //Get Set Endpoint
        if (serverEndpoint != null) {
            appEndpoint = serverEndpoint;
        } else {
            appEndpoint  = getEndpointUrl() + endPointConfig.a() + ".json";
        }

        try {
            url = new URL(appEndpoint);
            http = (HttpsURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.setConnectTimeout(CONNECTION_TIMEOUT);
            http.setReadTimeout(READ_TIMEOUT);
            http.setRequestProperty("Content-Type", "application/json");
            // Each connection gets a new d.e instance as its SSL socket factory in place of the
            // platform default.
            http.setSSLSocketFactory(new au.com.melmeren.point.net.engine.d.e());

            // Only a 200 creates the response buffer; any other code leaves it null, which leads
            // to the error branch below.
            responseCode = http.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(
                        http.getInputStream()));
                response = new StringBuffer();
                String inputLine;

                // readLine drops line terminators, so a multi-line body is joined into one string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

                http.getInputStream().close();
            }

            if (response != null) {
                processResult(response.toString());
                ak.a("DS sendGet() Success:  ", context, true, true);
            } else {

                // 404 and 403 have their own messages; other non-200 codes report the code.
                if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND){
                    processNetworkError("API Key Not Found");
                }

                else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN){
                    processNetworkError("Access Denied");
                }

                else {
                    processNetworkError("HTTP error " + responseCode);
                }

                ak.a("DS sendGet() Fail:  ", context, true, true);
            }
        } catch (OutOfMemoryError oume) {
            // Each failure type maps to its own NetworkError text; IO and other exceptions are
            // also logged.
            processNetworkError("Out of Memory");
        } catch (SocketTimeoutException ste) {
            processNetworkError("Http socket Time out");
        } catch (SecurityException sece) {
            processNetworkError("Exception: "+sece.getMessage());
        } catch (IOException ioe) {
            processNetworkError("IOError: "+ioe.getClass().getSimpleName()+" in communication with backend");
            Log.e(BlueDotPointService.TAG, String.format("Exception: %s%s",
                    ioe.getClass().getSimpleName(),
                    ioe.getMessage() != null ? ioe.getMessage() : ""));
        } catch (Exception e) {
            processNetworkError("Exception: "+e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, String.format("Exception: %s%s",
                    e.getClass().getSimpleName(),
                    e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            // Runs after the receiver has been told the result, on success and failure alike.
            releaseWakeLock();
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Unlike sendGet this does no connectivity check of its own, so a DataLogger request, which
     * also skips the check in onHandleIntent, is attempted even when offline.
     */
    private void sendPost(Intent intent, ad request) {

        acquireWakeLock();

        StringBuffer response = null;
        BufferedReader rd = null;
        OutputStream os = null;
        an serializer = new an();
        InputStream is = null;
        HttpsURLConnection conn = null;

        // POST goes to the stored endpoint from c_2.b() when present, otherwise to the base
        // endpoint with no path added.
        c_2 endPointConfig =  c_2.a(this.context);
        String appEndPoint = "";

        //Get Stored Endpoint
        String serverEndPoint = endPointConfig.b();

        //Get Set Endpoint
        if (serverEndPoint != null) {
            appEndPoint = serverEndPoint;
        } else {
            appEndPoint = getEndpointUrl();
        }

        try {
            //prepare the request
            String reqJson = serializer.a(request.a()).toString();
            // getBytes() uses the platform default charset, UTF-8 on Android, and the byte count
            // rather than the string length is what the streaming mode needs; e.g. nine ASCII
            // characters plus one two-byte character make 11 bytes.
            byte[] info = reqJson.getBytes();

            URL url = new URL(appEndPoint);

            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            // The declared length must equal the number of bytes written below, or the write
            // fails.
            conn.setFixedLengthStreamingMode(info.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setSSLSocketFactory(new au.com.melmeren.point.net.engine.d.e());
            os = conn.getOutputStream();
            os.write(info);

            if (os != null) {
                os.close();
            }

            // Any non-200 code leaves response null and is reported with one generic message that
            // does not include the code.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                rd = new BufferedReader(new InputStreamReader(is));
                String line;
                response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }

                if (rd != null) {
                    rd.close();
                }

                if (is != null) {
                    is.close();
                }
            }

            if (response != null) {
                processResult(response.toString());
                ak.a("DS sendPost() Sucess:  ", context, true, true);
            } else {
                processNetworkError("Zero respond from backend");
                ak.a("DS sendPost() Fail:  ", context, true, true);
            }
        } catch (OutOfMemoryError oume) {
            processNetworkError("Out of Memory");
        } catch (SocketTimeoutException ste) {
            processNetworkError("Http socket Time out");
        } catch (SecurityException sece) {
            processNetworkError("Exception: "+sece.getMessage());
        } catch (IOException ioe) {
            processNetworkError("IOError: "+ioe.getClass().getSimpleName()+" in communication with backend");
            Log.e(BlueDotPointService.TAG, String.format("Exception: %s%s",
                    ioe.getClass().getSimpleName(),
                    ioe.getMessage() != null ? ioe.getMessage() : ""));
        } catch (Exception e) {
            processNetworkError("Exception: "+e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, String.format("Exception: %s%s",
                    e.getClass().getSimpleName(),
                    e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            releaseWakeLock();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Any exception escaping the dispatch, such as a missing action or RequestData, is only logged
     * with the intent and its message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            ad request = (ad) intent
                    .getSerializableExtra("RequestData");
            receiver = (ResultReceiver) intent.getParcelableExtra("receiver");

            // DataLogger requests skip both the connectivity check and the job scheduling.
            if (!intent.getAction().equals("DataLogger")) {
                if (!isNetworkAvailable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request type doubles as the job id, e.g. an offline GET (type 1)
                        // schedules job 1; scheduleJob skips ids already pending, so repeated
                        // offline calls of one type keep a single job.
                        scheduleJob(request.b());
                    }
                    processNetworkError("Network is not available");
                    return;
                }
            }

            // Type 1 is GET; every other value, including 0, is a POST whose body is the
            // serialized request.
            if (request.b() == 1) {
                sendGet(intent);
            } else {
                sendPost(intent, request);
            }
        } catch (Exception e) {
            ak.a("Exception occured :  intent"+intent +" "+e.getMessage(),this.context, true, true);
        }
    }

    /**
     * Scans this app's pending jobs for a matching id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isJobServiceOn(int id) {
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        boolean hasBeenScheduled = false;

        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == id) {
                hasBeenScheduled = true;
                break;
            }
        }

        return hasBeenScheduled;
    }

    /**
     * Registers a DataJobScheduler job that runs once any network is available, unless one with
     * this id is already pending, then writes an info log entry through b.h; logging failures are
     * swallowed so they cannot undo the scheduling.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(int id) {

        if (isJobServiceOn(id)) {
            return;
        }

        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName componentName = new ComponentName(context, DataJobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(id, componentName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        scheduler.schedule(builder.build());

        ak.a("DS run() Adding Job ID:  "+id, context, true, true);

        try{
            b log = new b(d.log,
                    c.a(au.com.melmeren.point.net.engine.b.f.info, "Adding Job ID:  "+id,
                            null, "DataIntentService", null, "scheduleJob()",208));
            au.com.melmeren.point.net.engine.b.h.a(context).a(log);
        }catch (Exception e){

        }
    }

    /**
     * True only when an active network exists and reports connected; a null active network counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Base endpoint used when no stored endpoint is set; a new b_2 is built on each call.
     */
    private String getEndpointUrl() {

        b_2 endPointConfig = new b_2();
        return endPointConfig.m();
    }

    /**
     * Failures are logged, not thrown, so the request still goes ahead without the lock.
     */
    private void acquireWakeLock() {
        try {
            wakeLock.acquire();
        } catch (Exception ex) {
            Log.e("DataIntentService", String.format("acquireWakeLock(): %s%s",
                    ex.getClass().getSimpleName(),
                    ex.getMessage() != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Releasing a reference-counted lock that isn't held throws; the catch logs that instead, e.g.
     * when cancel() has already released it.
     */
    private void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Exception ex) {
            Log.e("DataIntentService", String.format("releaseWakeLock(): %s%s",
                    ex.getClass().getSimpleName(),
                    ex.getMessage() != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Releases one hold of the wake lock; a request in progress keeps running.
     */
    void cancel() {
        releaseWakeLock();
    }
}
