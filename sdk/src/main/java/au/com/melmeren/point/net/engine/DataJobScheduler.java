/*
 * JobService that reads an integer requestType from the job extras and dispatches on it: 3 sends
 * pending checkouts, 24 sends pending records and 2 tells LocationEngine the network is available.
 * Any other value is only logged.
 */
package au.com.melmeren.point.net.engine;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class DataJobScheduler extends JobService {
    private int requestType;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Bundle.getInt returns 0 for a missing key, and 0 matches no case.
        requestType = params.getExtras().getInt("requestType");

        SessionLogger.logData("DJS onStartJob() Job: " + requestType, getApplicationContext(), true, true);

        switch (requestType) {
            case 3:
                PointEngine.getInstance(getApplicationContext()).sendPendingCheckOuts();
                break;

            case 24:
                PointEngine.getInstance(getApplicationContext()).sendPendingRecords();
                break;

            case 2:
                LocationEngine.getInstance(getApplicationContext()).onNetworkAvailable();
                break;
        }

        jobFinished(params, false);

        SessionLogger.logData("DJS onStartJob() Finished Job: " + requestType, getApplicationContext(), true, true);
        // The work is done synchronously above, so false reports that nothing is still running;
        // jobFinished was already called with no reschedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
