/*
 * Constant holder for the local database schema version, currently 1.
 */
package au.com.melmeren.point.net.engine;

final class DatabaseConstants {

    static final int DATABASE_VERSION = 1;
}
