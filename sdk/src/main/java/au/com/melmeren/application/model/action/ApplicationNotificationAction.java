/*
 * A rule action carrying a string-to-string map of custom data; the setter keeps the given map
 * reference and the getter returns that same reference.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.rules.model.action.Action;

import java.util.Map;

/** Custom data handed to the app's check-in and check-out listeners. */
public class ApplicationNotificationAction extends Action {

    private Map<String, String> customData;

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }
}
