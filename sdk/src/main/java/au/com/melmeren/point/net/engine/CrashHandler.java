/*
 * Uncaught-exception handler that reports crashes its owner attributes to the SDK. The stack trace
 * is sent at once by a LocationPayloadTask when the network is available, and stored through the
 * owner otherwise. The exception is then passed on to the owner's delegate handler.
 */
package au.com.melmeren.point.net.engine;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    final CrashReporter owner;

    CrashHandler(final CrashReporter owner) {
        this.owner = owner;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // An OutOfMemoryError skips all reporting and goes straight to the delegate.
        if(!(ex instanceof OutOfMemoryError)) {
            if (owner.isCausedByBlueDot(ex)) {
                final String encodedError = owner.stackTraceToString(ex);
                if (owner.isNetworkAvailable()) {
                    LocationPayloadTask uploadTask = new LocationPayloadTask(owner.context, null, encodedError);
                    uploadTask.start();
                } else {
                    owner.storeErrorLog(encodedError);
                }
            }
        }

        // Runs for every exception, reported or not, so the delegate handler still sees each
        // crash.
        owner.delegateHandler.uncaughtException(thread, ex);
    }
}
