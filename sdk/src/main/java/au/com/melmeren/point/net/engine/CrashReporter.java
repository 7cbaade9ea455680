package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Component for catching uncaught exceptions.
 */
final class CrashReporter {


    final Context context;
    Thread.UncaughtExceptionHandler delegateHandler;
    private Thread.UncaughtExceptionHandler uncaughtHandler;

    private static CrashReporter instance;

    void installHandler( final Thread.UncaughtExceptionHandler delegate ) {
        if (uncaughtHandler != null) return;
        // The delegate is stored before the new handler becomes the default, so
        // CrashHandler can find it.
        delegateHandler = delegate;
        uncaughtHandler = new CrashHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    private CrashReporter( Context context){
        this.context = context ;

    }

    static CrashReporter getInstance(Context context){
        // Only the first context is kept.
        if (instance==null){
            instance = new CrashReporter(context);
        }
        return instance ;
    }

    /**
     * Checks whether the exception (or its cause, if present) has a stack frame from our SDK.
     * @param t uncaught exception to inspect.
     * @return flag indicating whether cause is from our SDK
     */
    boolean isCausedByBlueDot(Throwable t){
        String pattern = "au.com.melmeren";
        boolean located = false ;
        // When a cause exists, only the cause's frames are checked, not the outer throwable's, and
        // only one level deep.
        if ( t.getCause() != null ) {
            StackTraceElement[] stackTrace = t.getCause().getStackTrace();
            for(StackTraceElement element : stackTrace)
            {
                // Any frame whose class name contains the package prefix counts; the loop does not
                // stop at the first match.
                if ( element.getClassName().contains(pattern) ){
                    located = true;
                }
            }

        } else {
            StackTraceElement[] stackTrace = t.getStackTrace();
            for(StackTraceElement element : stackTrace)
            {
                if ( element.getClassName().contains(pattern) ){
                    located = true;
                }
            }
        }
        return located ;
    }

    /**
     * Builds a string from the exception and its stack trace, one element per line.
     * @param t uncaught exception to stringify
     * @return the exception and its stack trace as text
     */
    final String stackTraceToString(Throwable t) {
        StringBuilder stackData = new StringBuilder();
        stackData.append(t.toString());
        String line = System.getProperty("line.separator");
        stackData.append(line);

        // Only the top-level frames are written; causes are not included.
        StackTraceElement[] stackTrace = t.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            stackData.append(element);
            stackData.append(line);
        }
        return stackData.toString();
    }

    /**
     * Performs save attempt, which tries to save incoming payload to database.
     * @param jsonString payload to save
     */
    void storeErrorLog(final String jsonString) {
        try {
            DatabaseStore
                    .getInstance(context)
                    .saveDatalog(jsonString, 1);
        } catch(StorageException se) {
            // A storage failure is printed and swallowed, so saving never throws from here.
            se.printStackTrace();
        }
    }

    /**
     * Detects whether a network connection is available.
     * @return flag indicating whether network is available or not.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // This returns false when there is no active network at all.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
