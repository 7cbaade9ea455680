/*
 * Checks the current local wall-clock time against a daily time-of-day window, using the system
 * clock rather than a criterion value.
 */
package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.Rule;
import au.com.melmeren.time.model.range.TimeOfDayRange;

import java.util.Calendar;

/**
 * Satisfied each day from the start time of its range until the range ends, wrapping at midnight;
 * a range of a full day or longer is satisfied at every time.
 */
public class ScheduleRule extends Rule {

    private TimeOfDayRange timeOfDayRange;

    public TimeOfDayRange getTimeOfDayRange () {
        return timeOfDayRange;
    }

    public void setTimeOfDayRange (TimeOfDayRange timeOfDayRange) {
        this.timeOfDayRange = timeOfDayRange;
    }

    @Override
    protected boolean evaluate () {
        if (timeOfDayRange.getInterval() >= 86400) return true;
        Calendar cal = Calendar.getInstance();
        // Seconds since local midnight, from 0 to 86399.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        int start = timeOfDayRange.getStart().toSeconds();
        int end = timeOfDayRange.getEndTime().toSeconds();

        // Equal start and end with an interval under a day lands here and is never satisfied.
        if (start <= end) return start <= now && now < end;
        // Wrapping case: start 79200 and end 21600 pass at 82800 and at 3600 but fail at 43200.
        return now >= start || now < end;
    }
}
