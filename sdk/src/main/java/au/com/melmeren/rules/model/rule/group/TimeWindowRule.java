/*
 * Checks the current system time against a TimeWindow, ignoring any criterion value.
 */
package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.Rule;
import au.com.melmeren.schedule.window.TimeWindow;

import java.util.Date;

/**
 * Satisfied on the days of its window.
 */
public class TimeWindowRule extends Rule {

    private TimeWindow timeWindow;

    public TimeWindow getTimeWindow () {
        return timeWindow;
    }

    public void setTimeWindow (TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    @Override
    protected boolean evaluate () {
        // A new Date is taken on each evaluation, so the result can change between calls; the
        // window must be set first or this throws NullPointerException.
        return timeWindow.contains(new Date());
    }
}
