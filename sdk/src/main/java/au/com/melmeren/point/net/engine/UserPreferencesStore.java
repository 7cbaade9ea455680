/*
 * Single, lazily created store. It opens the private "UserPreferences" shared preferences and
 * holds the SdkPreferences instance. The stored URL is read from SdkPreferences, not from the
 * opened preferences.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

final class UserPreferencesStore {

    private final String preferencesName = "UserPreferences";
    private final String checkedInFencesKey = "BD_checked_in_fences";

    private SharedPreferences preferences;
    private static UserPreferencesStore instance;
    private SdkPreferences credentialStore;

    /**
     * Only the context passed on the first call is used; contexts passed later are ignored.
     */
    public static UserPreferencesStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserPreferencesStore(context);
        }
        return instance;
    }

    private UserPreferencesStore(Context context) {

        credentialStore = SdkPreferences.getInstance(context);
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    protected String getStoredUrl() {
        return credentialStore.getUrl();
    }
}
