/*
 * Sink that takes one string of log data per call.
 */
package au.com.melmeren.point.net.engine;

interface RemoteLogger {
    void log(String data);
}
