/*
 * Describes a daily window by its start time of day and its length in seconds, and derives the end
 * time from the two.
 */
package au.com.melmeren.time.model.range;

import au.com.melmeren.time.TimeOfDay;

/**
 * A daily window: the start time and its length in seconds.
 */
public class TimeOfDayRange {

    private TimeOfDay start;

    private double interval;

    public TimeOfDay getStart() {
        return start;
    }

    public void setStart(TimeOfDay start) {
        this.start = start;
    }

    public double getInterval() {
        return interval;
    }

    public void setInterval(double interval) {
        this.interval = interval;
    }

    public TimeOfDay getEndTime() {
        // Adds the length to the start's seconds: a 32400 s start with a 3600 s length gives a
        // TimeOfDay of 36000 s. The start must be set first.
        return new TimeOfDay(start.toSeconds() + interval);
    }
}
