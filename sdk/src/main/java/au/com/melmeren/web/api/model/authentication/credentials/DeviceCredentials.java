/*
 * Holds who is asking: user, platform and package names plus an API key, each null until set.
 */
package au.com.melmeren.web.api.model.authentication.credentials;

/** Who is asking; the codec reads only the getters, so the setters keep the callers' names. */
public class DeviceCredentials {

    private String userName;

    private String platformName;

    private String packageName;

    private String apiKey;

    public String getUserName() {
        return userName;
    }

    /**
     * Stores into userName, so getUserName returns the email given here.
     */
    public void setEmail(String email) {
        this.userName = email;
    }

    public String getPlatformName() {
        return platformName;
    }

    /**
     * Stores into platformName, which getPlatformName reads back.
     */
    public void setPlatform(String platform) {
        this.platformName = platform;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
