package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.event.record.CheckInRecord;
import au.com.melmeren.network.message.model.ServerResponse;
import au.com.melmeren.sync.protocol.message.auth.entity.Credentials;
import au.com.melmeren.sync.status.FenceSetRecord;
import au.com.melmeren.sync.status.NamedFlag;

import java.util.HashSet;
import java.util.Set;

// Sends a fence check-in to the backend; stores it locally if sending fails.
final class FencesCheckInTask extends DataSenderThread {

    private final CheckInRecord checkInRequest;

    public FencesCheckInTask(final Context context, final CheckInRecord checkInRequest) {
        super(context);
        this.checkInRequest = checkInRequest;
    }

    @Override
    void onSuccess(final String payload, final ServerResponse response) {

        if (response instanceof NamedFlag) {

            final NamedFlag namedFlag = (NamedFlag) response;

            if (!namedFlag.isEnabled()) {
            }
        }
    }

    @Override
    void onError(String error) {
        try {
            // On a send failure the check-in is kept in the database. A database failure is only
            // printed.
            DatabaseStore.getInstance(context).saveCheckin(checkInRequest);
        } catch (DatabaseException dbe) {
            dbe.printStackTrace();
        }
    }

    @Override
    RequestPayload buildPayload() {

        // Credentials are read from SdkPreferences, which AuthenticationTask writes before
        // authenticating.
        final FenceSetRecord checkInRecord = new FenceSetRecord();
        final Credentials entity = new Credentials();
        entity.setApiKey(SdkPreferences.getInstance(context).getApiKey());
        entity.setPackageName(SdkPreferences.getInstance(context).getPackageName());
        entity.setEmail(SdkPreferences.getInstance(context).getEmail());
        entity.setPlatform("Android");

        checkInRecord.setRecord(entity);
        checkInRecord.setVersion(PointServiceConstants.CURRENT_VERSION);

        // Each payload carries exactly one check-in record.
        final Set<CheckInRecord> checkins = new HashSet<>();
        checkins.add(checkInRequest);
        checkInRecord.setEntries(checkins);

        return new RequestPayload(checkInRecord, 3);
    }


}
