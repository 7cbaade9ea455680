/*
 * Sends one CheckIn to the server as a registration. The CheckIn goes into a RegistrationBody
 * together with the API key, secret and reference id held by BluedotServiceEngine. The CheckIn is
 * saved in DatabaseManager when the request is persisted or when the server reports failure. The
 * NetworkTask hooks here build the request and persist data around it.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.api.model.payload.common.client.ClientDetails;
import au.com.melmeren.api.model.payload.registration.RegistrationBody;
import au.com.melmeren.api.model.payload.registration.RegistrationResponse;
import au.com.melmeren.application.model.data.checkin.CheckIn;
import au.com.melmeren.network.model.response.Response;

import java.util.HashSet;
import java.util.Set;

final class RegistrationRequest extends NetworkTask {
    private final CheckIn request;

    public RegistrationRequest(Context context, CheckIn request) {
        super(context);
        this.request = request;
    }

    @Override
    void persistResultIfValid( String registrationId, Response data ) {
        // Only a RegistrationResponse that reports failure saves the check-in; a successful one,
        // or any other Response type, saves nothing. Storage failures are printed and dropped.
        boolean isFailed = ( data instanceof RegistrationResponse )
                && !((RegistrationResponse) data).isSuccessful();
        if (isFailed) {
            try {
                DatabaseManager.getInstance(context).saveCheckIn(request);
            } catch (StorageException error) {
                error.printStackTrace();
            }
        }
    }

    @Override
    void persistRequest(String deviceId) {
        // Saves the check-in with no condition; deviceId is not used.
        try {
            DatabaseManager.getInstance(context).saveCheckIn(request);
        } catch (StorageException error) {
            error.printStackTrace();
        }
    }

    @Override
    NetworkRequest buildRequest() {
        RegistrationBody registration = new RegistrationBody();

        final ClientDetails clientDetails = new ClientDetails();
        clientDetails.setApiSecret(BluedotServiceEngine.getInstance(context).getApiSecret());
        clientDetails.setRefId(BluedotServiceEngine.getInstance(context).getRefId());
        clientDetails.setApiKey(BluedotServiceEngine.getInstance(context).getApiKey());
        clientDetails.setPlatform("Android");
        registration.setClientDetails(clientDetails);
        registration.setSdkVersion(PointServiceConstants.CURRENT_VERSION) ;
        // The body carries a set holding only this check-in.
        Set<CheckIn> registrations = new HashSet<CheckIn>();
        registrations.add(request);
        registration.setCheckIns(registrations);

        return new NetworkRequest(registration, 3);
    }
}
