/*
 * Unit tests for the rule engine, built from a Flag rule whose result the test sets by hand. The
 * Flag rules are combined through CompositeRule under every operator and through the two time
 * rules. The time rules read their clock from a one-element Date array that each test moves
 * forward between evaluations. The remaining tests check TimeWindow day bounds, how TimeOfDay
 * splits seconds and orders values, and an all-day ScheduleRule.
 */
package au.com.melmeren.rule;

import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rule.group.Operator;
import au.com.melmeren.rule.group.OrderedTimeRule;
import au.com.melmeren.rule.group.ProportionTimeRule;
import au.com.melmeren.rule.group.TimeRule;
import au.com.melmeren.rules.model.rule.group.ScheduleRule;
import au.com.melmeren.schedule.window.TimeWindow;
import au.com.melmeren.time.Moment;
import au.com.melmeren.time.TimeOfDay;
import au.com.melmeren.time.model.range.TimeOfDayRange;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest {

    /**
     * Reports whatever value holds, and value is mutable, so a test can change a rule's result
     * between two evaluations of the same parent rule.
     */
    static class Flag extends Rule {
        boolean value;
        Flag (boolean value) { this.value = value; }
        @Override protected boolean evaluate () { return value; }
    }

    /**
     * Builds a two-child composite and evaluates it once, so each call is one row of the
     * operator's truth table.
     */
    private static boolean composite (Operator operator, boolean a, boolean b) {
        CompositeRule rule = new CompositeRule(operator);
        rule.add(new Flag(a));
        rule.add(new Flag(b));
        return rule.isSatisfied();
    }

    @Test
    public void compositeRuleAppliesEachOperator () {
        assertTrue(composite(Operator.AND, true, true));
        assertFalse(composite(Operator.AND, true, false));
        assertTrue(composite(Operator.OR, false, true));
        assertFalse(composite(Operator.OR, false, false));
        assertTrue(composite(Operator.XOR, true, false));
        assertFalse(composite(Operator.XOR, true, true));
        assertTrue(composite(Operator.NAND, true, false));
        assertFalse(composite(Operator.NAND, true, true));
        assertTrue(composite(Operator.NOR, false, false));
        assertFalse(composite(Operator.NOR, false, true));
    }

    /** The rule over these rules, wanting all of them within 60 s of the given clock. */
    private static <T extends TimeRule> T timed (T rule, Date[] now, Rule... rules) {
        rule.setRules(new LinkedHashSet<>(Arrays.asList(rules)));
        rule.setPercentage(100);
        rule.setWindowSeconds(60);
        // The lambda reads now[0] on every evaluation, so a test moves the clock by replacing the
        // array element without rebuilding the rule.
        rule.setCriterionProvider("Time", () -> now[0]);
        return rule;
    }

    /** a is seen at 0 s, b at the given second; true if the rule then passes. */
    private static boolean seenApart (TimeRule rule, long seconds) {
        // The clock starts at 1,000,000 ms and later moves on by seconds * 1000. With 30 that
        // gives 1,030,000 ms, inside the 60 s window. With 90 it gives 1,090,000 ms, outside it.
        final Date[] now = { new Date(1_000_000L) };
        Flag a = new Flag(true), b = new Flag(false);
        timed(rule, now, a, b);

        // Only a is true at this first evaluation, so the rule must not pass yet. a is switched
        // off before b is switched on so that the two flags are seen at different times.
        assertFalse(rule.isSatisfied());
        a.value = false;
        b.value = true;
        now[0] = new Date(now[0].getTime() + seconds * 1000);
        return rule.isSatisfied();
    }

    @Test
    public void timeRulesPassOnlyWithinTheirWindow () {
        assertTrue(seenApart(new ProportionTimeRule(), 30));
        assertFalse(seenApart(new ProportionTimeRule(), 90));
        assertTrue(seenApart(new OrderedTimeRule(), 30));
        assertFalse(seenApart(new OrderedTimeRule(), 90));
    }

    @Test
    public void orderedRuleRestartsWhenAnEarlierRuleFollowsTiedOnes () {
        final Date[] now = { new Date(1_000_000L) };
        Flag a = new Flag(true), b = new Flag(true), c = new Flag(false);
        OrderedTimeRule rule = timed(new OrderedTimeRule(), now, a, b, c);

        // At 0 s a and b are seen together, at 1 s only a is seen, and at 2 s only c is seen. All
        // three sightings fall well inside the 60 s window, so the expected false can only come
        // from a being seen again after b.
        assertFalse(rule.isSatisfied());   // a and b in one evaluation
        b.value = false;
        now[0] = new Date(now[0].getTime() + 1000);
        assertFalse(rule.isSatisfied());   // a again, after b
        a.value = false;
        c.value = true;
        now[0] = new Date(now[0].getTime() + 1000);
        assertFalse(rule.isSatisfied());
    }

    private static Date day (int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the minute, second and millisecond fields, so every built date falls
        // exactly on the hour in the default time zone. Calendar months count from 0, hence month
        // - 1.
        cal.clear();
        cal.set(2026, month - 1, day, hour, 0);
        return cal.getTime();
    }

    @Test
    public void timeWindowContainsItsFirstAndLastDay () {
        TimeWindow window = new TimeWindow();
        // The window starts at noon with an interval of 7. The assertions expect whole days to
        // count: from midnight of the start day through the last hour of the seventh day, with
        // midnight of the eighth day excluded.
        window.setStart(new Moment(day(3, 1, 12)));
        window.setInterval(7);

        assertFalse(window.contains(day(2, 28, 23)));
        assertTrue(window.contains(day(3, 1, 0)));
        assertTrue(window.contains(day(3, 7, 23)));
        assertFalse(window.contains(day(3, 8, 0)));
    }

    @Test
    public void timeOfDayFromSeconds () {
        // 3725 s = 1 × 3600 + 2 × 60 + 5, which gives 1 h 2 min 5 s.
        TimeOfDay time = new TimeOfDay(3725);
        assertEquals(1, time.getHours());
        assertEquals(2, time.getMinutes());
        assertEquals(5, time.getSeconds());
    }

    @Test
    public void timesOfDayOrderByTimeOfDay () {
        // 86370 s is 23:59:30, the later time of day of the two.
        assertTrue(new TimeOfDay(3725).compareTo(new TimeOfDay(86370)) < 0);
        assertTrue(new TimeOfDay(86370).compareTo(new TimeOfDay(3725)) > 0);
        // The (hours, minutes, seconds) constructor must give the same value as 3725 seconds.
        assertEquals(0, new TimeOfDay(3725).compareTo(new TimeOfDay(1, 2, 5)));
    }

    @Test
    public void allDayScheduleIsAlwaysSatisfied () {
        TimeOfDayRange range = new TimeOfDayRange();
        // The range starts at 01:00 and is 86400 s long, one full day, so it must cover every time
        // of day. That is why the rule is expected to pass whatever the real clock says.
        range.setStart(new TimeOfDay(3600));
        range.setInterval(86400);
        ScheduleRule rule = new ScheduleRule();
        rule.setTimeOfDayRange(range);
        assertTrue(rule.isSatisfied());
    }
}
