/*
 * Sends one check-in notification to the backend and keeps it in the local database when delivery
 * fails. buildPayload wraps the notification, with credentials read from SdkPreferences, in a
 * DispatchNotificationRequest. onSuccess checks the dispatch result and routes an unsuccessful one
 * into onError, which saves the same notification through DatabaseStore.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.action.notification.Notification;
import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;
import au.com.melmeren.web.api.model.notification.DispatchNotificationRequest;
import au.com.melmeren.web.api.model.notification.DispatchNotificationResponse;

import java.util.HashSet;
import java.util.Set;

// Sends a fence check-in to the backend; stores it locally if sending fails.
final class FencesCheckInTask extends DataSenderThread {

    /**
     * The same object is sent in the payload and, on failure, saved; it is fixed at construction.
     */
    private final Notification checkInRequest;

    public FencesCheckInTask(final Context context, final Notification checkInRequest) {
        super(context);
        this.checkInRequest = checkInRequest;
    }

    @Override
    void onSuccess(final String payload, final Response response) {

        // A response of any other type is ignored: it is neither checked nor saved.
        if (response instanceof DispatchNotificationResponse) {

            final DispatchNotificationResponse dispatchResponse = (DispatchNotificationResponse) response;

            if (!dispatchResponse.isSuccess()) {
                // A reply that arrived but reports no success is treated like a transport failure,
                // so the check-in is stored rather than lost.
                onError("Dispatch not successful");
            }
        }
    }

    @Override
    void onError(String error) {
        try {
            // On a send failure the check-in is kept in the database. A database failure is only
            // printed.
            DatabaseStore.getInstance(context).saveCheckin(checkInRequest);
        } catch (StorageException dbe) {
            dbe.printStackTrace();
        }
    }

    @Override
    BuiltPayload buildPayload() {

        // Credentials are read from SdkPreferences, which AuthenticationTask writes before
        // authenticating.
        final DispatchNotificationRequest dispatchRequest = new DispatchNotificationRequest();
        final DeviceCredentials credentials = new DeviceCredentials();
        // Values are used as stored, and any that were never saved go into the request unchanged.
        credentials.setApiKey(SdkPreferences.getInstance(context).getApiKey());
        credentials.setPackageName(SdkPreferences.getInstance(context).getPackageName());
        credentials.setEmail(SdkPreferences.getInstance(context).getEmail());
        credentials.setPlatform("Android");

        dispatchRequest.setCredentials(credentials);
        dispatchRequest.setVersion(PointServiceConstants.CURRENT_VERSION);

        // Each payload carries exactly one check-in record.
        final Set<Notification> checkins = new HashSet<>();
        checkins.add(checkInRequest);
        dispatchRequest.setNotifications(checkins);

        return new BuiltPayload(dispatchRequest, 3);
    }


}
