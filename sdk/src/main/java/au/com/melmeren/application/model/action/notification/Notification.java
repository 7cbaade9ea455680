package au.com.melmeren.application.model.action.notification;

/** Any queued dispatch item. */
public abstract class Notification {
}
