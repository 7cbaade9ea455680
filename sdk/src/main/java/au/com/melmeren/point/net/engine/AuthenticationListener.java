/*
 * Callback for an authentication outcome: success, rejection with an error, or failure with an
 * error.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.BDAuthenticationError;

interface AuthenticationListener {
    void onAuthenticationSucceeded();

    void onAuthenticationRejected(BDAuthenticationError error);

    void onAuthenticationError(BDAuthenticationError error);
}
