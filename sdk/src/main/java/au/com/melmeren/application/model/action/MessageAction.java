/*
 * A rule action holding a notification's title, message text and icon URL as plain settable
 * strings with no validation, so any of them may be null when read.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.rules.model.action.Action;

/** Shown as a system notification. */
public class MessageAction extends Action {

    private String title;

    private String iconUrl;

    private String message;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
