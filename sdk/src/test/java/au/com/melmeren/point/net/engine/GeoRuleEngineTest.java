package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rule.group.Operator;
import au.com.melmeren.rule.group.ProportionTimeRule;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.zone.RuleBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Rules the fence jobs rest on, evaluated by GeoRuleEngine without a context. */
@RunWith(RobolectricTestRunner.class)
public class GeoRuleEngineTest {

    @Test
    public void fenceWithinTimeRuleIsEvaluated() throws Exception {
        StubBackend.resetSdk();
        Fence fence = new Fence();
        fence.setID("f");
        fence.setGeometry(new Circle(-37.81, 144.96, 40));
        FenceEntry entry = new FenceEntry();
        entry.setFence(fence);
        FenceEntry timedEntry = new FenceEntry();
        timedEntry.setFence(fence);
        ProportionTimeRule timed = new ProportionTimeRule();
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
        assertEquals(Collections.singletonList(zone), engine.evaluateLocation(new TrackedLocation(System.currentTimeMillis(), -37.81, 144.96, 10, "gps"), false));
    }
}
