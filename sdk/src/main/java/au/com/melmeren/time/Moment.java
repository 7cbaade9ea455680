/*
 * Day-level date taken from a Date through the default Calendar and compared field by field.
 */
package au.com.melmeren.time;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar date with no time of day, in the local time zone. The month is 1-based.
 */
public final class Moment {

    private int year;
    private int month;
    private int day;

    public Moment() {
        this(new Date());
    }

    public Moment(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        this.year = cal.get(Calendar.YEAR);
        // Calendar months count from 0, so 1 is added to store them 1-based.
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public Moment plusDays(int days) {
        Calendar cal = Calendar.getInstance();
        // clear drops the time fields so that only the date is set; the lenient Calendar rolls
        // added days across month and year ends, and it normalizes any out-of-range fields left by
        // the setters.
        cal.clear();
        cal.set(year, month - 1, day);
        cal.add(Calendar.DATE, days);
        return new Moment(cal.getTime());
    }

    public int compareWith(Moment other) {
        // Compares year, then month, then day on the raw stored fields, so values from the setters
        // are never normalized here.
        if (year != other.year) return year < other.year ? -1 : 1;
        if (month != other.month) return month < other.month ? -1 : 1;
        if (day != other.day) return day < other.day ? -1 : 1;
        return 0;
    }

    public boolean isNotBefore(Moment other) {
        return compareWith(other) >= 0;
    }

    public boolean isNotAfter(Moment other) {
        return compareWith(other) <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Moment)) return false;
        return compareWith((Moment) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal moments have equal fields, so their hashes match; e.g. year 1, month 1, day 1
        // gives (12 + 1) · 31 + 1 = 404.
        return (year * 12 + month) * 31 + day;
    }
}
