/*
 * Makes a fresh random UUID string, 36 characters with hyphens, on each call.
 */
package au.com.melmeren.point.net.engine;

import java.util.UUID;

class IdGenerator {

    String getID() {
        return UUID.randomUUID().toString();
    }
}
