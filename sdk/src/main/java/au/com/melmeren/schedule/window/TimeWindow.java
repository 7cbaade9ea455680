/*
 * Stores a start day and a day count in a two-slot ValueHolder and treats them as an inclusive
 * range of days. getEnd derives the last day as start plus interval minus one, and both contains
 * overloads test against that inclusive range.
 */
package au.com.melmeren.schedule.window;

import au.com.melmeren.beans.PropertyType;
import au.com.melmeren.beans.PropertyTypes;
import au.com.melmeren.data.ValueHolder;
import au.com.melmeren.time.Moment;

import java.util.Date;

@PropertyTypes(types={@PropertyType(name="start", type=Moment.class), @PropertyType(name="interval", type=Integer.class)})
public final class TimeWindow extends ValueHolder {
    public TimeWindow () {
        super(new Moment(), 1);
    }

    public Moment getStart () {
        return (Moment) getFirst();
    }

    public void setStart (Moment start) {
        setFirst(start);
    }

    public Integer getInterval () {
        return (Integer) getSecond();
    }

    public void setInterval (int interval) {
        setSecond(interval);
    }

    // An interval of 1 ends on the start day itself; an interval of 7 ends six days after the
    // start.
    public Moment getEnd () {
        int interval = (Integer) getSecond();
        return ((Moment) getFirst()).plusDays(interval-1);
    }

    public boolean contains (Moment moment) {
        return moment.isNotBefore((Moment) getFirst()) && moment.isNotAfter(getEnd());
    }

    public boolean contains (Date date) {
        return contains(new Moment(date));
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeWindow)) return false;

        TimeWindow that = (TimeWindow) o;

        if (getFirst() != null ? ((Moment) getFirst()).compareWith((Moment) that.getFirst())!=0
                        : that.getFirst() != null) return false;
        // The second slot is compared by the end day it implies, so windows with equal start and
        // end are equal.
        if (getSecond() != null ? getEnd().compareWith(that.getEnd())!=0
                        : that.getSecond() != null) return false;

        return true;
    }

    @Override
    public String toString () {
        Moment start = (Moment) getFirst();
        Moment end = getEnd();

        // Renders start and end as year, month and day separated by single backslashes, with the
        // interval between them.
        return "("+start.getYear()+"\\"+start.getMonth()+"\\"+start.getDay()+")" +
               "--["+getSecond()+"]->" +
               "("+end.getYear()+"\\"+end.getMonth()+"\\"+end.getDay()+")";
    }
}
