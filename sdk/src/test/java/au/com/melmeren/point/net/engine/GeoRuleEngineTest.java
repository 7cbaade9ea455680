/*
 * Checks two pieces the fence jobs depend on: GeoRuleEngine's evaluation of a zone rule against
 * one location, and FenceSetChangeTracker's judgement of when a loaded rule set must be evaluated
 * again. Every scenario first clears the SDK's static singletons with StubBackend.resetSdk. It
 * then loads a single RuleBeacon into a fresh engine through updateRuleSet before anything reads
 * the engine. The helpers daily and at build schedule rules and instants in the default time zone.
 * changeDue loads a rule into the engine first and only then hands the evaluation time to the
 * tracker.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rule.group.Operator;
import au.com.melmeren.rule.group.ProportionTimeRule;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.rule.group.ScheduleRule;
import au.com.melmeren.rules.model.rule.group.TimeWindowRule;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.schedule.window.TimeWindow;
import au.com.melmeren.time.Moment;
import au.com.melmeren.time.TimeOfDay;
import au.com.melmeren.time.model.range.TimeOfDayRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules the fence jobs rest on, evaluated by GeoRuleEngine without a context. */
@RunWith(RobolectricTestRunner.class)
public class GeoRuleEngineTest {

    @Test
    public void fenceWithinTimeRuleIsEvaluated() throws Exception {
        // The reset nulls the SDK's static fields, so getInstance below builds its engine afresh
        // instead of reusing one that still holds an earlier test's rule set.
        StubBackend.resetSdk();
        Fence fence = new Fence();
        fence.setID("f");
        fence.setGeometry(new Circle(-37.81, 144.96, 40));
        FenceEntry entry = new FenceEntry();
        entry.setFence(fence);
        // The timed branch gets its own FenceEntry on the same fence, so both sides of the AND
        // test the one circle.
        FenceEntry timedEntry = new FenceEntry();
        timedEntry.setFence(fence);
        ProportionTimeRule timed = new ProportionTimeRule();
        // This is a 60 second window at 100 percent. The assertion below expects the zone after a
        // single fix, so here one fix inside the fence is enough to satisfy it.
        timed.setWindowSeconds(60);
        timed.setPercentage(100);
        timed.getRules().add(timedEntry);
        CompositeRule rule = new CompositeRule(Operator.AND);
        rule.addRule(entry);
        rule.addRule(timed);
        ZoneCheckInOutAction action = new ZoneCheckInOutAction();
        action.setZoneId("z");
        RuleBeacon zone = new RuleBeacon();
        zone.setRule(rule);
        zone.setActions(new ArrayList<Action>(Collections.singletonList(action)));

        GeoRuleEngine engine = GeoRuleEngine.getInstance(null);
        engine.updateRuleSet(Collections.singleton(zone));
        // The fix sits exactly on the circle's centre with accuracy 10, well inside the radius of
        // 40, so the result must be the one zone.
        assertEquals(Collections.singletonList(zone), engine.evaluateLocation(new TrackedLocation(System.currentTimeMillis(), -37.81, 144.96, 10, "gps"), false));
    }

    /**
     * Converts hours to seconds of the day. For example, daily(22, 4) gives a start of 79200 and
     * an interval of 14400, a range that runs past midnight to 02:00.
     */
    private static ScheduleRule daily(int startHour, int hours) {
        TimeOfDayRange range = new TimeOfDayRange();
        range.setStart(new TimeOfDay(startHour * 3600));
        range.setInterval(hours * 3600);
        ScheduleRule schedule = new ScheduleRule();
        schedule.setTimeOfDayRange(range);
        return schedule;
    }

    private static long at(int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time's fields, so milliseconds are zero. The seconds are set
        // to 1, so at(11, 2) is one second after a 02:00 boundary rather than exactly on it.
        cal.clear();
        cal.set(2026, Calendar.MARCH, day, hour, 0, 1);
        return cal.getTimeInMillis();
    }

    /** True if the rule, evaluated at the first time, is due for a new evaluation at the second. */
    private static boolean changeDue(Rule rule, long evaluated, long checked) throws Exception {
        StubBackend.resetSdk();
        RuleBeacon zone = new RuleBeacon();
        zone.setRule(rule);
        zone.setActions(new ArrayList<Action>(Collections.singletonList(new ZoneCheckInOutAction())));
        // The tracker is taken only after the engine holds the rule; both come from singletons
        // rebuilt by the reset above.
        GeoRuleEngine.getInstance(null).updateRuleSet(Collections.singleton(zone));
        FenceSetChangeTracker tracker = FenceSetChangeTracker.getInstance(null);
        tracker.evaluateFencesChangeSetTimestamp(evaluated);
        return tracker.isFencesSetChangeTimestampExpired(checked);
    }

    @Test
    public void changeTrackerSeesAScheduleEndAfterMidnightAndADateWindowOpening() throws Exception {
        // 22:00 to 02:00, evaluated at 23:00: the next change is 02:00
        assertTrue(changeDue(daily(22, 4), at(10, 23), at(11, 2)));
        // 09:00 to 17:00, only from the 13th: the next change is the window's first day
        TimeWindow window = new TimeWindow();
        // The window's start is 12:00:01 on day 13, yet the check at at(13, 0) falls at 00:00:01
        // that day, before that instant. The assertion therefore needs the tracker to place a
        // change no later than the start of that day.
        window.setStart(new Moment(new java.util.Date(at(13, 12))));
        window.setInterval(2);
        TimeWindowRule dates = new TimeWindowRule();
        dates.setTimeWindow(window);
        CompositeRule rule = new CompositeRule(Operator.AND);
        // daily(9, 8) is 09:00 to 17:00, combined by AND with the date window.
        rule.addRule(daily(9, 8));
        rule.addRule(dates);
        assertTrue(changeDue(rule, at(10, 12), at(13, 0)));
    }
}
