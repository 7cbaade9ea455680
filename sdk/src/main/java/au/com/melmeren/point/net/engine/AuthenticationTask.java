/*
 * Authenticates the app with the backend by turning manifest or stored credentials into an
 * AuthenticationRequest and relaying the reply to an AuthenticationListener. buildPayload resolves
 * the API key, email and package name, saves them to SdkPreferences and returns the request. If
 * any of the three is missing, it reports an error and returns null instead. onSuccess maps the
 * three known response types to success, error or rejection callbacks, and onError turns a failure
 * message into an error callback. The context given to the constructor is passed to
 * DataSenderThread, and buildPayload reads the manifest metadata and preferences through it.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.web.api.model.authentication.AuthenticationErrorResponse;
import au.com.melmeren.web.api.model.failure.GenericFailureResponse;
import au.com.melmeren.web.api.model.authentication.AuthenticationRequest;
import au.com.melmeren.web.api.model.authentication.AuthenticationSuccessResponse;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;

// Authenticates the app's credentials with the backend
final class AuthenticationTask extends DataSenderThread {

    /**
     * Called on every outcome without a null check, so it must be non-null.
     */
    private final AuthenticationListener listener;

    AuthenticationTask(final Context context, final AuthenticationListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    void onSuccess(final String payload, final Response response) {

        // Only these three response types reach the listener. Any other response calls no listener
        // method.
        if (response instanceof AuthenticationSuccessResponse) {
            listener.onAuthenticationSucceeded();
            Log.i(BlueDotPointService.TAG, "Authentication successful");
        } else if (response instanceof AuthenticationErrorResponse) {
            // An authentication error and a generic failure both carry a description, but they go
            // to different callbacks: error here, rejection below.
            final AuthenticationErrorResponse failureRecord = (AuthenticationErrorResponse) response;
            listener.onAuthenticationError(new BDAuthenticationError(failureRecord.getDescription()));
        } else if (response instanceof GenericFailureResponse) {
            final GenericFailureResponse rejectionRecord = (GenericFailureResponse) response;
            listener.onAuthenticationRejected(new BDAuthenticationError(rejectionRecord.getDescription()));
        }

    }

    @Override
    void onError(String error) {
        // A failure reported through onError uses the same error callback as an
        // AuthenticationErrorResponse and wraps the raw message.
        listener.onAuthenticationError(new BDAuthenticationError(error));
    }

    @Override
    BuiltPayload buildPayload() {

        // Manifest metadata is preferred. Stored values are used only if any of the three manifest
        // values is missing.
        String credentialApiKey = null;
        String credentialEmail = null;
        String credentialPackageName = null;

        try {
            // Looks up this app's own manifest entry; if the lookup throws, all three values stay
            // null and the stored credentials are used.
            final ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = app.metaData;
            if (bundle != null) {
                credentialApiKey = bundle.getString("au.com.melmeren.pointapi.key");
                credentialEmail = bundle.getString("au.com.melmeren.pointapi.username");
                // The package name comes from the context, so it is non-null whenever the metadata
                // bundle exists; only the key or the email can then be missing.
                credentialPackageName = context.getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (credentialApiKey != null && credentialPackageName != null && credentialEmail != null) {
            //we have valid manifest credentials

        } else {
            //we need to get the credentials from local storage
            final SdkPreferences credentialStore = SdkPreferences.getInstance(context);
            // All three are replaced together, so a manifest value that was present is discarded
            // too; for example, a manifest key without a username yields the stored key and the
            // stored email.
            credentialApiKey = credentialStore.getApiKey();
            credentialPackageName = credentialStore.getPackageName();
            credentialEmail = credentialStore.getEmail();
        }

        // With any credential missing, no request is built and the listener is told here rather
        // than through onError.
        if (credentialApiKey == null || credentialEmail == null || credentialPackageName == null) {
            listener.onAuthenticationError(new BDAuthenticationError("No credentials provided"));
            return null;
        } else {
            final AuthenticationRequest authenticationRequest = new AuthenticationRequest();
            final DeviceCredentials credentials = new DeviceCredentials();
            credentials.setApiKey(credentialApiKey);
            credentials.setPackageName(credentialPackageName);
            credentials.setEmail(credentialEmail);
            credentials.setPlatform("Android");

            authenticationRequest.setCredentials(credentials);
            authenticationRequest.setVersion(PointServiceConstants.CURRENT_VERSION);

            // Persists the credentials being sent, whichever source they came from.
            final SdkPreferences credentialStore = SdkPreferences.getInstance(context);
            credentialStore.saveAuthentication(credentialPackageName, credentialApiKey, credentialEmail);

            return new BuiltPayload(authenticationRequest, 1);
        }

    }

}
