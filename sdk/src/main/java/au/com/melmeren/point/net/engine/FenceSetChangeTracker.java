/*
 * Keeps one cached time, fencesChangeTimestamp, at which the set of active fences may next change
 * because a rule's date window or daily schedule starts or ends, or because a zone timestamp from
 * GeoRuleEngine passes. isFencesSetChangeTimestampExpired is the entry point. It reports whether
 * that time needs computing and, when it does, calls evaluateFencesChangeSetTimestamp. That method
 * runs every RuleBeacon's rule through nextChangeTimestamp and keeps the earliest future edge via
 * earliestAfter. Two sentinels share the field: Long.MAX_VALUE means not evaluated, and
 * Long.MAX_VALUE - 1 means no future change. resetTimestamp forces the next check to evaluate
 * again.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.rule.Rule;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rules.model.rule.group.ScheduleRule;
import au.com.melmeren.rules.model.rule.group.TimeWindowRule;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.time.Moment;
import au.com.melmeren.time.model.range.TimeOfDayRange;
import au.com.melmeren.schedule.window.TimeWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

class FenceSetChangeTracker {
    /**
     * Log text for an evaluation that leaves the field at Long.MAX_VALUE, for example a non-null
     * but empty rule set with no zone timestamps; the next expiry check then evaluates again.
     */
    final private static String NO_SPECIFIC_TIMESTAMP = "FENCES_SET_CHANGE_NOT_EVALUATED";
    /**
     * Log text for the Long.MAX_VALUE - 1 result, which expiry checks report as not expired until
     * resetTimestamp or clearInstance.
     */
    final private static String NO_FUTURE_TIMESTAMP = "FENCES_SET_CHANGE_NOT_EXPECTED";


    private static FenceSetChangeTracker instance = null;
    private Context context;

    /**
     * Starts at the not-evaluated sentinel, so the first expiry check triggers an evaluation.
     */
    private long fencesChangeTimestamp = Long.MAX_VALUE;

    /**
     * The schedule's start time on the day after now; hour, minute and second come from the range
     * start, and milliseconds stay as in now.
     */
    private Calendar calendarFromNextDayTime(TimeOfDayRange scheduleWindow, long now) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(now);

        cal.set(Calendar.HOUR_OF_DAY, scheduleWindow.getStart().getHours());
        cal.set(Calendar.MINUTE, scheduleWindow.getStart().getMinutes());
        cal.set(Calendar.SECOND, scheduleWindow.getStart().getSeconds());
        cal.add(Calendar.DATE, 1);
        return cal;
    }

    /**
     * The range's end time on the day of now; the caller moves it a day ahead when it is not after
     * now.
     */
    private Calendar calendarFromSpecifiedTime(TimeOfDayRange scheduleWindow, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, scheduleWindow.getEndTime().getHours());
        cal.set(Calendar.MINUTE, scheduleWindow.getEndTime().getMinutes());
        cal.set(Calendar.SECOND, scheduleWindow.getEndTime().getSeconds());
        return cal;
    }

    /**
     * The range's start time on the day of now, with milliseconds kept from now.
     */
    private Calendar calendarFromStartTime(TimeOfDayRange scheduleWindow, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, scheduleWindow.getStart().getHours());
        cal.set(Calendar.MINUTE, scheduleWindow.getStart().getMinutes());
        cal.set(Calendar.SECOND, scheduleWindow.getStart().getSeconds());
        return cal;
    }

    /**
     * 23:59:59 on the window's last day; the month is reduced by one because Calendar.MONTH counts
     * from zero.
     */
    private Calendar endOfDayCalendar(TimeWindow timeWindow) {
        Calendar cal = Calendar.getInstance();
        Moment stop = timeWindow.getEnd();
        cal.set(stop.getYear(), stop.getMonth() - 1, stop.getDay(), 23, 59, 59);
        return cal;
    }

    /**
     * 00:00:00 on the window's first day, with the same month shift.
     */
    private Calendar startOfDayCalendar(TimeWindow timeWindow) {
        Calendar cal = Calendar.getInstance();
        Moment start = timeWindow.getStart();
        cal.set(start.getYear(), start.getMonth() - 1, start.getDay(), 0, 0, 0);
        return cal;
    }


    /**
     * Flattens nested CompositeRule trees depth-first into the two lists; any other rule type adds
     * nothing, so a rule with no date or schedule parts yields no edges.
     */
    private void collectRules(Rule rule, ArrayList<TimeWindow> timeWindows, ArrayList<TimeOfDayRange> scheduleWindows) {
        if (rule instanceof CompositeRule) {
            for (Rule subRule : ((CompositeRule) rule).getRules()) {
                collectRules(subRule, timeWindows, scheduleWindows);
            }
        } else if (rule instanceof TimeWindowRule) {
            timeWindows.add(((TimeWindowRule) rule).getTimeWindow());
        } else if (rule instanceof ScheduleRule) {
            scheduleWindows.add(((ScheduleRule) rule).getTimeOfDayRange());
        }
    }

    /**
     * Returns the earliest candidate edge after now for one rule, or Long.MAX_VALUE - 1 when none
     * remains. Example with a 09:00-17:00 schedule and no date windows: at 12:00 the candidates
     * are tomorrow 09:00 and today 17:00, giving today 17:00; at 18:00 the end becomes tomorrow
     * 17:00 and the result is tomorrow 09:00.
     */
    private long nextChangeTimestamp(final long now, final Rule sourceRule) {
        long nextChangeTimestamp = Long.MAX_VALUE;
        ArrayList<TimeWindow> timeWindows = new ArrayList<>();
        ArrayList<TimeOfDayRange> scheduleWindows = new ArrayList<>();
        collectRules(sourceRule, timeWindows, scheduleWindows);
        ArrayList<Calendar> events = new ArrayList<>();

        // The candidate edges include the date windows' start and end days, so a window that opens
        // days from now is seen. Once any schedule exists, the date windows also filter below.
        if (!timeWindows.isEmpty()) {
            for (TimeWindow tw : timeWindows) {
                Calendar current = Calendar.getInstance();
                current.setTime(new Date(now));
                Calendar start = startOfDayCalendar(tw);
                Calendar end = endOfDayCalendar(tw);

                // Edges at or before now are skipped, so a window that ended before now adds
                // nothing.
                if (start.after(current)) {
                    events.add(start);
                }
                if (end.after(current)) {
                    events.add(end);
                }
            }
        }
        if (!scheduleWindows.isEmpty()) {
            // Each schedule yields today's start, today's end and tomorrow's start. An end already
            // past is taken tomorrow, for a schedule that runs past midnight.
            for (TimeOfDayRange sw : scheduleWindows) {
                Calendar current = Calendar.getInstance();
                current.setTime(new Date(now));
                Calendar nextDayEvent = calendarFromNextDayTime(sw, now);
                Calendar endEvent = calendarFromSpecifiedTime(sw, now);
                Calendar startEvent = calendarFromStartTime(sw, now);

                        /*
                        IF: Next day time is greater than current day
                         */
                if (nextDayEvent.after(current)) {
                    events.add(nextDayEvent);
                }
                // At 23:00 with a 22:00-02:00 schedule, today's 02:00 becomes tomorrow 02:00,
                // which is the result, ahead of tomorrow's 22:00 start.
                if (!endEvent.after(current)) {
                    endEvent.add(Calendar.DATE, 1);
                }
                events.add(endEvent);
                if (startEvent.after(current)) {
                    events.add(startEvent);
                }
            }

                    /*
                    Filter out expecting (scheduled) events that are not included in timeWindows (timeWindows are strict restrictions).
                     */
            Iterator<Calendar> iterator = events.iterator();
            // A candidate survives only if every date window contains it; the date windows' own
            // start and end edges are tested the same way. With no date windows nothing is
            // removed.
            while (iterator.hasNext()) {
                Calendar candidate = iterator.next();
                for (TimeWindow tw : timeWindows) {
                    if (!tw.contains(candidate.getTime())) {
                        iterator.remove();
                        break;
                    }
                }
            }

        }

                /*
                Pick up the closest next change from remaining expecting edges
                 */

        for (Calendar event : events) {
            // earliestAfter counts edges at or before now as Long.MAX_VALUE, so with no later edge
            // the loop leaves Long.MAX_VALUE.
            nextChangeTimestamp = earliestAfter(now, nextChangeTimestamp, event.getTimeInMillis());
        }

        // No upcoming change: mark it as not expected
        if (Long.MAX_VALUE == nextChangeTimestamp) {
            // This must stay distinct from Long.MAX_VALUE, which
            // isFencesSetChangeTimestampExpired reads as "not evaluated".
            nextChangeTimestamp = Long.MAX_VALUE - 1;
        }
        return nextChangeTimestamp;
    }

    /**
     * Returns the smaller of two times after counting any at or before now as Long.MAX_VALUE.
     * Example with now 100: 50 and 200 give 200; 150 and 200 give 150; 50 and 80 give
     * Long.MAX_VALUE. Both sentinels exceed any real now, so Long.MAX_VALUE against Long.MAX_VALUE
     * - 1 gives Long.MAX_VALUE - 1.
     */
    private long earliestAfter(long now, long timestamp1, long timestamp2) {
        long timestamp1_filtered = timestamp1 > now ? timestamp1 : Long.MAX_VALUE;
        long timestamp2_filtered = timestamp2 > now ? timestamp2 : Long.MAX_VALUE;
        return timestamp1_filtered < timestamp2_filtered ? timestamp1_filtered : timestamp2_filtered;
    }

    /**
     * Returns true when evaluation date time timestamp is expired, if so possibility exists that fences set have been changed.
     * When expired it makes re-evaluation.
     */
    boolean isFencesSetChangeTimestampExpired(long now) {
        boolean isExpired = false;

        // Not evaluated yet: report expired and compute a fresh time.
        if (fencesChangeTimestamp == Long.MAX_VALUE) {
            isExpired = true;
            SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): not currently evaluated", context, false, false);
            evaluateFencesChangeSetTimestamp(now);
        } else if (fencesChangeTimestamp == Long.MAX_VALUE - 1) {
            // No future change: stays unexpired, without evaluating again, until the field is
            // reset.
            SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): not expired yet", context, false, false);
        } else if (fencesChangeTimestamp > 0l && now > fencesChangeTimestamp) {
            // now is past the stored edge, so the fence set may have changed and the next edge is
            // computed. A stored value of zero or below never counts as expired.
            isExpired = true;
            SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): has been expired", context, false, false);
            evaluateFencesChangeSetTimestamp(now);
        }

        SessionLogger.logData("TT isFencesSetChangeTimestampExpired(): " + isExpired + " > " + new Date(fencesChangeTimestamp), context, false, false);
        return isExpired;
    }

    void evaluateFencesChangeSetTimestamp(final long now) {
        // Cleared first so no earlier value survives; if the rule set is null the field stays at
        // Long.MAX_VALUE and the next expiry check evaluates again.
        fencesChangeTimestamp = Long.MAX_VALUE;

        if (GeoRuleEngine.getInstance(context).getRuleSet() != null) {
            for (RuleBeacon rule : GeoRuleEngine.getInstance(context).getRuleSet()) {
                // Each rule gives a time after now or Long.MAX_VALUE - 1, so a non-empty rule set
                // leaves either a real time or the no-future sentinel.
                long timestamp = nextChangeTimestamp(now, rule.getRule());
                fencesChangeTimestamp = earliestAfter(now, fencesChangeTimestamp, timestamp);
            }

            if (!GeoRuleEngine.getInstance(context).getZoneTimestamps().isEmpty()) {
                for (Map.Entry entry : GeoRuleEngine.getInstance(context).getZoneTimestamps().entrySet()) {
                    // Zone timestamps join the same minimum, and those at or before now are
                    // ignored; the cast requires the map values to be Long.
                    long timestamp = (Long) entry.getValue();
                    fencesChangeTimestamp = earliestAfter(now, fencesChangeTimestamp, timestamp);
                }
            }

            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(fencesChangeTimestamp);
            String message = "";
            // The sentinels are checked before formatting because they are not real times.
            if (fencesChangeTimestamp == Long.MAX_VALUE - 1) {
                message = NO_FUTURE_TIMESTAMP;
            } else if (fencesChangeTimestamp == Long.MAX_VALUE) {
                message = NO_SPECIFIC_TIMESTAMP;
            } else if (fencesChangeTimestamp > 0l) {
                message = dt.format(calendar.getTime());
            }
            SessionLogger.logData("TT evaluateFencesChangeSetTimestamp(): result: " + message, context, false, false);
        } else {
            SessionLogger.logData("TT evaluateFencesChangeSetTimestamp(): no ruleSet to evaluate against", context, false, false);
        }
    }


    /**
     * Reset event timestamp in order to re-evaluate correct value next time.
     */
    void resetTimestamp() {
        // Sets the not-evaluated sentinel, so the next isFencesSetChangeTimestampExpired call
        // returns true and recomputes.
        fencesChangeTimestamp = Long.MAX_VALUE;
    }

    private FenceSetChangeTracker(Context context) {
        this.context = context;
    }

    /**
     * Returns a FenceSetChangeTracker singleton.
     *
     * @param context
     * @return FenceSetChangeTracker
     */
    static FenceSetChangeTracker getInstance(Context context) {
        // The first call's context is kept; later contexts are ignored until clearInstance.
        if (instance == null) {
            instance = new FenceSetChangeTracker(context);
        }
        return instance;
    }

    /**
     * Drops the shared instance, so the next getInstance builds a fresh tracker with the
     * not-evaluated timestamp and the new context.
     */
    void clearInstance() {
        instance = null;
    }
}
