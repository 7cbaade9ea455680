/*
 * The reasons a rule download can be started, named as they stand.
 */
package au.com.melmeren.point.net.engine;

enum DownloadReason {
    PAGING, RDI, RETRY, SYNC
}
