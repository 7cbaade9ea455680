/*
 * Checks a Date against a half-open window that begins at the date range's start.
 */
package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.CriterionRule;
import au.com.melmeren.time.model.range.DateRange;

import java.util.Date;

/**
 * Satisfied from the start of its date range for the range's interval in seconds.
 */
public class IntervalTimeRule extends CriterionRule {

    private DateRange dateRange;

    public void setDateRange (DateRange dateRange) {
        this.dateRange = dateRange;
    }

    @Override
    public String getKey () {
        return "Time";
    }

    @Override
    protected boolean evaluateValue (Object value) {
        long now = ((Date) value).getTime();
        long start = dateRange.getStart().getTime();
        // Interval seconds become milliseconds: start 0 with interval 3600 passes up to 3,599,999
        // ms and fails at 3,600,000; the value must be a Date.
        return start <= now && now < start + (long) (dateRange.getInterval() * 1000);
    }
}
