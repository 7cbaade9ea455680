/*
 * Holds a time of day as separate hours, minutes and seconds fields. It can be built from a raw
 * second count, flattened back to seconds, and ordered by that total, while equality and hashing
 * compare the fields themselves.
 */
package au.com.melmeren.time;

public final class TimeOfDay
        implements Comparable {

    private int hours;
    private int minutes;
    private int seconds;

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public TimeOfDay() {
    }

    public TimeOfDay(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Wraps the count into one day. For example, 3725 gives hours 1, minutes 125 / 60 = 2 and
     * seconds 5, that is 01:02:05. 90000 gives hours 25 % 24 = 1 with zero minutes and seconds.
     */
    public TimeOfDay(double totalSeconds) {
        int hoursInDay = 24;
        int minutesInHour = 60;
        int secondsInHour = minutesInHour * minutesInHour;
        int hours = (int)Math.floor(totalSeconds / secondsInHour) % hoursInDay;
        int minutes = (int)totalSeconds % secondsInHour / minutesInHour;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = (int)totalSeconds % 60;
    }

    /**
     * Ordering uses only the total, so 00:90:00 and 01:30:00 compare as 0 even though equals
     * treats them as different.
     */
    public int compareTimeOfDay(TimeOfDay other) {
        return Integer.compare(this.toSeconds(), other.toSeconds());
    }

    /**
     * The setters accept any value, so the total is a plain weighted sum and is not limited to one
     * day.
     */
    public int toSeconds() {
        int secondsInMinute = 60;
        int secondsInHour = secondsInMinute*secondsInMinute;
        return this.getHours()*secondsInHour + this.getMinutes()*secondsInMinute + this.getSeconds();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof TimeOfDay)) {
            return false;
        } else {
            TimeOfDay timeOfDay = (TimeOfDay)o;
                    if(this.hours != timeOfDay.hours) {
                        return false;
                    } else if(this.minutes != timeOfDay.minutes) {
                        return false;
                    } else if(this.seconds != timeOfDay.seconds) {
                        return false;
                    } else {
                        return true;
                    }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects get equal hashes.
        int result = this.hours;
        result = 31 * result + this.minutes;
        result = 31 * result + this.seconds;
        return result;
    }

    @Override
    public int compareTo(Object other) {
        // A non-TimeOfDay argument fails the cast with ClassCastException. A null argument fails
        // in toSeconds.
        return this.compareTimeOfDay((TimeOfDay)other);
    }

}
