/*
 * An answer reporting a success flag and a message text; because the flag is a primitive, it reads
 * false until set.
 */
package au.com.melmeren.web.api.model.notification;

import au.com.melmeren.transport.model.response.Response;

public class DispatchNotificationResponse extends Response {

    private String responseMessage;

    private boolean success;

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
