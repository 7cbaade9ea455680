/*
 * Holds a span of time as a start Date and a length in seconds, read and written through plain
 * accessors.
 */
package au.com.melmeren.time.model.range;

import java.util.Date;

/**
 * A start instant and a length in seconds.
 */
public class DateRange {

    private Date start;

    /**
     * Boxed, so an unset length reads as null rather than zero.
     */
    private Double interval;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Double getInterval() {
        return interval;
    }

    public void setInterval(Double interval) {
        this.interval = interval;
    }
}
