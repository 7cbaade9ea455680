/*
 * Persists SDK settings, credentials, registered service class names and the last tracked location
 * in one private SharedPreferences file named after the app's package. getInstance keeps a single
 * shared instance, so the context given on the first call decides which file all later callers
 * use. Writes go through commit, which writes synchronously and returns whether it succeeded.
 * Getters return null, false, 500 or 0-style defaults for keys never written, and saveLocation and
 * loadLocation round-trip through decimal strings.
 */
package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

import java.util.HashSet;
import java.util.Set;

class SdkPreferences {
	/**
	 * These strings are the stored key names; changing one leaves values saved under the old name
	 * unreachable through these getters.
	 */
	private final String packageNameKey = "BDPackageName";
	private final String emailKey = "BDE-Mail";
	private final String authenticatedKey = "IsBDAuthenticated";
	private final String urlKey = "BDUrl";
	private final String testLocationServerIpKey = "BDTestLocationServerIP";
	private final String testLocationSimulateKey = "BDTestLocationSimulate";
	private final String maximumPageNumberKey = "BDMaximumPageNumber";
	private final String usernameKey = "username";
	private final String servicesKey = "Services";
	private final String apiKeyKey = "BDAPIKey";
	private final String latitudeKey = "latitude";
	private final String longitudeKey = "longitude";
	private final String timestampKey = "timestamp";
	private final String providerKey = "provider";
	private final String accuracyKey = "accuracy";

	private static SdkPreferences instance;
	private SharedPreferences preferences;

	
	public static SdkPreferences getInstance(Context context){
		
		// The constructor is public too, so an instance created directly does not become the
		// shared one.
		if(instance == null){
			instance = new SdkPreferences(context);
		}
		
		return instance;
	}

	public SdkPreferences(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public boolean saveAuthentication(String packageName, String apikey, String email) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(apiKeyKey, apikey);
		editor.putString(packageNameKey, packageName);
		editor.putString(emailKey, email);
		// Every save resets the authenticated flag to false, even when the same credentials are
		// saved again.
		editor.putBoolean(authenticatedKey, false);

		return editor.commit();
	}

	/**
	 * SharedPreferences treats a null string as a removal of the key, so saveUrl(null) makes
	 * getUrl return null; ServiceManager does this when no custom url is given.
	 */
	public boolean saveUrl(String url) {
		SharedPreferences.Editor editor = preferences.edit();
		//store the custom server url
		editor.putString(urlKey, url);
		return editor.commit();
	}

	public String getEmail() {
		return preferences.getString(emailKey, null);
	}

	public String getApiKey() {
		return preferences.getString(apiKeyKey, null);
	}

	public String getPackageName() {
		return preferences.getString(packageNameKey, null);
	}

	public String getUrl() {
		return preferences.getString(urlKey, null);
	}

	public String getTestLocationServerIp() {
		return preferences.getString(testLocationServerIpKey, null);
	}
	
	public boolean isTestLocationSimulate() {
		return preferences.getBoolean(testLocationSimulateKey, false);
	}


	public int getMaximumPageNumber() {
		// Returns 500 when nothing is stored under this key.
		return preferences.getInt(maximumPageNumberKey, 500);
	}

	/**
	 * The check constructs one instance through the class's no-argument constructor and keeps the
	 * name only if that instance is an android.app.Service. Names go into a set, so registering a
	 * class twice stores it once. The three caught exceptions, such as an unloadable class, make
	 * it return false.
	 */
	public boolean registerService(Class mClass){
		boolean registered = false;
		try {
			if(Class.forName(mClass.getName()).newInstance() instanceof Service){
				//get registered classes from prefs
				Set<String> classes = preferences.getStringSet(servicesKey,null);

				if(classes==null){
					classes = new HashSet<String>();
				} else {
					// the set returned by SharedPreferences must not be modified in place
					classes = new HashSet<String>(classes);
				}

				classes.add(mClass.getName());

				preferences.edit().putStringSet(servicesKey, classes).commit();
				registered = true;
			}
		} catch (InstantiationException | IllegalAccessException	| ClassNotFoundException e) {
			registered = false;
		}

		return registered;
	}

	/**
	 * Returns null, not an empty set, when no service was ever registered; the set belongs to
	 * SharedPreferences and must not be modified.
	 */
	public Set<String> getServices(){
		return preferences.getStringSet(servicesKey,null);
	}
	
	/**
	 * Doubles are stored as strings because SharedPreferences has no double type; a null location
	 * is ignored and the previous values stay.
	 */
	void saveLocation(TrackedLocation location) {
		if (location != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(latitudeKey, String.valueOf(location.getPoint().getLatitude()));
			editor.putString(longitudeKey, String.valueOf(location.getPoint().getLongitude()));
			editor.putLong(timestampKey, location.getTimestamp());
			editor.putString(providerKey, location.getProviderName());
			editor.putString(accuracyKey, String.valueOf(location.getAccuracy()));
			editor.commit();
		}
	}

	/**
	 * With nothing saved this yields timestamp 0, latitude, longitude and accuracy 0.0 and
	 * provider "network"; Double.parseDouble reads back the String.valueOf text written by
	 * saveLocation.
	 */
	TrackedLocation loadLocation(){
		return new TrackedLocation(preferences.getLong(timestampKey, 0),
				Double.parseDouble(preferences.getString(latitudeKey, "0")),
				Double.parseDouble(preferences.getString(longitudeKey, "0")), 
				Double.parseDouble(preferences.getString(accuracyKey,"0")),
				preferences.getString(providerKey, "network"));
	}
}
