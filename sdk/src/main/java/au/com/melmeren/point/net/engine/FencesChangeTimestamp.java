package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.rule.evaluation.Rule;
import au.com.melmeren.rules.model.evaluation.condition.CompositeRule;
import au.com.melmeren.rules.model.evaluation.condition.DailyWindowRule;
import au.com.melmeren.rules.model.evaluation.condition.DateRangeRule;
import au.com.melmeren.rules.model.region.Region;
import au.com.melmeren.time.model.range.DailyWindow;
import au.com.melmeren.time.model.range.DayRange;
import au.com.melmeren.time.model.value.CalendarDate;
import au.com.melmeren.time.model.value.TimeOfDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

// Calculates the next time at which the rule evaluation of the fence set may change,
// ie when the current state becomes "expired"
class FencesChangeTimestamp {

    /**
     * Lazily created singleton with no locking. Only the first call's context is kept until
     * releaseInstance() clears it.
     */
    private static FencesChangeTimestamp instance;
    private long changeTimestamp;
    private Context context;

    private FencesChangeTimestamp(Context appContext) {
        // Long.MAX_VALUE means "not evaluated" and Long.MAX_VALUE-1 means "no change expected".
        // Every other value is a real time in milliseconds.
        changeTimestamp = Long.MAX_VALUE;
        context = appContext;
    }

    static FencesChangeTimestamp getInstance(Context appContext) {
        if (instance == null) {
            instance = new FencesChangeTimestamp(appContext);
        }
        return instance;
    }

    void releaseInstance() {
        instance = null;
    }

    // Start time of the daily window on the day after the given timestamp
    private Calendar nextDayCalendar(DailyWindow dailyWindow, long timeStamp){

        Calendar nextDayCalendar = Calendar.getInstance();
        nextDayCalendar.setTimeInMillis(timeStamp);

        nextDayCalendar.set(Calendar.HOUR_OF_DAY, ((TimeOfDay) dailyWindow.getStartTime()).getHours());
        nextDayCalendar.set(Calendar.MINUTE, ((TimeOfDay) dailyWindow.getStartTime()).getMinutes());
        nextDayCalendar.set(Calendar.SECOND, ((TimeOfDay) dailyWindow.getStartTime()).getSeconds());

        // The date is advanced after the time fields are set, so the result is the window start on
        // the next calendar day. For example, a 09:00 start at 22:15 on the 3rd gives 09:00 on the
        // 4th.
        nextDayCalendar.add(Calendar.DATE, 1);

        return nextDayCalendar;
    }
    /**
     * End time of the window on the same calendar day as timeStamp, which may be earlier than
     * timeStamp.
     */
    private Calendar rangeEndCalendar(DailyWindow dailyWindow,long timeStamp){

        Calendar endRangeCalendar = Calendar.getInstance();
        endRangeCalendar.setTimeInMillis(timeStamp);

        endRangeCalendar.set(Calendar.HOUR_OF_DAY, dailyWindow.getEndTime().getHours());
        endRangeCalendar.set(Calendar.MINUTE, dailyWindow.getEndTime().getMinutes());
        endRangeCalendar.set(Calendar.SECOND, dailyWindow.getEndTime().getSeconds());

        return endRangeCalendar;
    }

    /**
     * Start time of the window on the same calendar day as timeStamp, which may be earlier than
     * timeStamp.
     */
    private Calendar timeOfDayCalendar(DailyWindow dailyWindow, long timeStamp){

        Calendar timeOfDayCalendar = Calendar.getInstance();
        timeOfDayCalendar.setTimeInMillis(timeStamp);

        timeOfDayCalendar.set(Calendar.HOUR_OF_DAY, ((TimeOfDay) dailyWindow.getStartTime()).getHours());
        timeOfDayCalendar.set(Calendar.MINUTE, ((TimeOfDay) dailyWindow.getStartTime()).getMinutes());
        timeOfDayCalendar.set(Calendar.SECOND, ((TimeOfDay) dailyWindow.getStartTime()).getSeconds());

        return timeOfDayCalendar;
    }

    /**
     * Last second of the range's end date in the default time zone. The month is reduced by one
     * because Calendar months count from 0.
     */
    private Calendar endOfDayCalendar(DayRange dayRange){

        Calendar endDayCalendar = Calendar.getInstance();

        CalendarDate calendarDate = dayRange.getEnd();
        endDayCalendar.set(calendarDate.getYear(), calendarDate.getMonth()-1, calendarDate.getDay(), 23, 59, 59);

        return endDayCalendar;
    }
    /**
     * Midnight at the start of the range's start date in the default time zone.
     */
    private Calendar startOfDayCalendar(DayRange dayRange){

        Calendar startDateCalendar = Calendar.getInstance();

        CalendarDate calendarDate = dayRange.getStart();
        startDateCalendar.set(calendarDate.getYear(), calendarDate.getMonth()-1, calendarDate.getDay(), 0, 0, 0);

        return startDateCalendar;
    }

    /**
     * Flattens nested composite rules into the two lists. Rule types other than date ranges and
     * daily windows add nothing.
     */
    private void collectRules(Rule rule, ArrayList<DayRange> dayRanges, ArrayList<DailyWindow> dailyWindows) {

        if (rule instanceof CompositeRule) {
            CompositeRule compositeRule = (CompositeRule) rule;
            for (Rule childRule : compositeRule.getRules()) {
                collectRules(childRule, dayRanges, dailyWindows);
            }
        }
        else if(rule instanceof DateRangeRule){

           DateRangeRule dateRangeRule =(DateRangeRule)rule;
            dayRanges.add(dateRangeRule.getDayRange());

        }
        else if(rule instanceof DailyWindowRule){
           DailyWindowRule dailyWindowRule =(DailyWindowRule)rule;
            dailyWindows.add(dailyWindowRule.getDailyWindow());
        }

    }

    // Earliest boundary of the rule's date ranges and daily windows after the given time
    private long nextTransitionTime(long currentTimestamp, Rule rule){
        long nextTransitionTime = Long.MAX_VALUE;
        ArrayList<DayRange> dayRanges = new ArrayList<DayRange>();
        ArrayList<DailyWindow> dailyWindows = new ArrayList<DailyWindow>();
        collectRules(rule, dayRanges, dailyWindows);
        ArrayList<Calendar> ruleCalendars = new ArrayList<>();

        //there may be multiple daily windows as well as date ranges
        if (!dayRanges.isEmpty()) {

            // The candidate boundaries include midnight of each range's start day and the last
            // second of its end day, so a range that starts days from now is seen.
            for (DayRange dayRange : dayRanges) {

                //we need to know if the bounds are after the current time
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTime(new Date(currentTimestamp));
                Calendar startCalendar = startOfDayCalendar(dayRange);
                Calendar endCalendar = endOfDayCalendar(dayRange);


                if (startCalendar.after(currentTime)) {
                    ruleCalendars.add(startCalendar);
                }

                if (endCalendar.after(currentTime)) {
                    ruleCalendars.add(endCalendar);
                }

            }
        }
        if (!dailyWindows.isEmpty()) {
            // Each daily window gives today's start, today's end and tomorrow's start. An end
            // already past is taken tomorrow, for a window that runs past midnight.
            for (DailyWindow dailyWindow : dailyWindows) {

                //we need to know if the bounds are after the current time
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTime(new Date(currentTimestamp));
                Calendar timeOfDayCalendar = timeOfDayCalendar(dailyWindow, currentTimestamp);
                Calendar rangeEndCalendar = rangeEndCalendar(dailyWindow, currentTimestamp);
                Calendar nextDayCalendar = nextDayCalendar(dailyWindow, currentTimestamp);

                //we need to know if the bounds are after the current time
                if (timeOfDayCalendar.after(currentTime)) {
                    ruleCalendars.add(timeOfDayCalendar);
                }

                if (!rangeEndCalendar.after(currentTime)) {
                    rangeEndCalendar.add(Calendar.DATE, 1);
                }
                ruleCalendars.add(rangeEndCalendar);

                if (nextDayCalendar.after(currentTime)) {
                    ruleCalendars.add(nextDayCalendar);
                }

            }

            //check if any times coincide with the date range window if present and remove any that do not
            //they are no longer relevant
            Iterator<Calendar> itr = ruleCalendars.iterator();
            // A candidate survives only if every date range contains it. With no date ranges,
            // nothing is removed.
            while (itr.hasNext()) {
                Calendar calendar = itr.next();
                for(DayRange dayRange : dayRanges) {
                    if (!dayRange.contains(calendar.getTime())) {
                        itr.remove();
                        break;
                    }
                }
            }
        }

        // Candidates that are not after currentTimestamp are ignored by earliestAfter.
        for(Calendar ruleCalendar : ruleCalendars)
        {
            nextTransitionTime = earliestAfter(currentTimestamp, nextTransitionTime, ruleCalendar.getTimeInMillis());
        }

        // if after the evaluation the value is unchanged, there are no more windows to enter or leave
        //Set to be "one less" than the max value so we can tell the difference between this case and the not evaluated case
        if(nextTransitionTime==Long.MAX_VALUE){

            nextTransitionTime = Long.MAX_VALUE-1;
        }


        return nextTransitionTime;
    }

    /**
     * Earliest of two times that is after currentTimestamp, or Long.MAX_VALUE if neither is. For
     * example, current 100 with times 90 and 150 gives 150, and times 90 and 100 give
     * Long.MAX_VALUE.
     */
    private long earliestAfter(long currentTimestamp, long timestamp1, long timestamp2){

        // a timestamp that is not after the current time counts as Long.MAX_VALUE which is "never"
        if(timestamp1 <= currentTimestamp)
            timestamp1 = Long.MAX_VALUE;
        if(timestamp2 <= currentTimestamp)
            timestamp2 = Long.MAX_VALUE;

        return Math.min(timestamp1, timestamp2);
    }
    /**
     *Checks to see that current time has been exceeded or not
     *
     * @param timestamp is the timestamp to be compared with
     * @return Whether the last fence change time has expired or not
     */
    boolean isChangeTimestampExpired(long timestamp) {

        // Returns true and recomputes when nothing is evaluated yet, or when timestamp is strictly
        // past the stored change time. "No change expected" never expires.
        boolean isChangeTimestampExpired = false;

        //if the time stamp is not set then it has not been evaluated yet
        if(changeTimestamp==Long.MAX_VALUE)
        {
            isChangeTimestampExpired = true;
            SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): not currently evaluated", context, false, false);

            //Re-evaluate the change timestamp
            evaluateChangeTimestamp(timestamp);
        }

        //If the time stamp is one less than the max value then
        // no change of the fence set is expected
        else if(changeTimestamp == Long.MAX_VALUE-1)
        {
            SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): not expired yet", context, false, false);
        }
        else if (changeTimestamp > 0 && timestamp > changeTimestamp) {
            isChangeTimestampExpired = true;
            SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): has been expired", context, false, false);

            //Re-evaluate the change timestamp
            evaluateChangeTimestamp(timestamp);
        }

        SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): " + isChangeTimestampExpired + " > " + new Date(changeTimestamp), context, false, false);

        return isChangeTimestampExpired;

    }

    void evaluateChangeTimestamp(long timestamp) {

        // Starting from "never" lets the loop fold each region's result through earliestAfter. If
        // there are no regions, the value stays "not evaluated", so the next check evaluates
        // again.
        changeTimestamp = Long.MAX_VALUE;

        //Make sure the rule regions are available
        if (BeaconStore.getInstance(context).getRegions() != null) {
            //Iterate over all rule regions to find the earliest DateTime the rule results have a possibility of changing
            for(Region region : BeaconStore.getInstance(context).getRegions())
            {
                // A region with no boundary yields Long.MAX_VALUE-1. That value still counts as a
                // future time, so it becomes the result when nothing earlier exists.
                final long ruleChangeTimestamp = nextTransitionTime(timestamp, region.getRule());
                changeTimestamp = earliestAfter(timestamp, changeTimestamp, ruleChangeTimestamp);
            }

            // Scheduled times are also possible change points. Ones at or before timestamp are
            // skipped.
            if(!BeaconStore.getInstance(context).getScheduleTimes().isEmpty()) {
                for(final Map.Entry<?, Long> entry: BeaconStore.getInstance(context).getScheduleTimes().entrySet()){
                    long scheduleTime = entry.getValue();
                    changeTimestamp = earliestAfter(timestamp, changeTimestamp, scheduleTime);
                }
            }
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            final Calendar changeCal = Calendar.getInstance();
            changeCal.setTimeInMillis(changeTimestamp);
            String changeTimestampStr = "";
            if(changeTimestamp==Long.MAX_VALUE-1)
            {
                changeTimestampStr = "FENCES_SET_CHANGE_NOT_EXPECTED";
            }
            else if(changeTimestamp==Long.MAX_VALUE)
            {
                changeTimestampStr = "FENCES_SET_CHANGE_NOT_EVALUATED";
            }
            else if(changeTimestamp > 0)
            {
                changeTimestampStr = simpleDateFormat.format(changeCal.getTime());
            }
            SessionLogger.logData("TT evaluateFencesChangeSetTimestamp(): result: " + changeTimestampStr, context, false, false);
        } else {
            // The value remains "not evaluated", so the next isChangeTimestampExpired call
            // re-evaluates.
            SessionLogger.logData("TT evaluateFencesChangeSetTimestamp(): no ruleSet to evaluate against", context, false, false);
        }

    }

    /**
     * Reset the change timestamp to "NOT_EVALUATED"
     */
    void resetChangeTimestamp() {
        changeTimestamp = Long.MAX_VALUE;
    }

}
