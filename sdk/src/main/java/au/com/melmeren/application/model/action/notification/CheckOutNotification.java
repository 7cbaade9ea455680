/*
 * A check-out record tied to a check-in through checkInNotificationId, with the check-out time and
 * its own creation date. Equality and hashing use only that id, so two check-outs for the same
 * check-in are equal whatever their times.
 */
package au.com.melmeren.application.model.action.notification;

import java.util.Date;

public class CheckOutNotification extends Notification {

    private String checkInNotificationId;

    private Date checkOutTime;

    private Date creationDate;

    public String getCheckInNotificationId() {
        return checkInNotificationId;
    }

    public void setCheckInNotificationId(String checkInNotificationId) {
        this.checkInNotificationId = checkInNotificationId;
    }

    public Date getCheckOutTime() {
        return checkOutTime;
    }

    public void setCheckOutTime(Date checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes are compared with getClass, a CheckOutNotification never equals a
        // CheckInNotification, even when both carry the same id.
        if (o == null || getClass() != o.getClass()) return false;
        String id = ((CheckOutNotification) o).checkInNotificationId;
        return checkInNotificationId != null ? checkInNotificationId.equals(id) : id == null;
    }

    @Override
    public int hashCode() {
        return checkInNotificationId != null ? checkInNotificationId.hashCode() : 0;
    }
}
