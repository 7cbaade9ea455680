/*
 * A request carrying a set of notifications together with the inherited credentials and protocol
 * version.
 */
package au.com.melmeren.web.api.model.notification;

import au.com.melmeren.application.model.action.notification.Notification;
import au.com.melmeren.transport.model.request.Request;

import java.util.Set;

public class DispatchNotificationRequest extends Request {

    private Set<Notification> notifications;

    public Set<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(Set<Notification> notifications) {
        this.notifications = notifications;
    }
}
