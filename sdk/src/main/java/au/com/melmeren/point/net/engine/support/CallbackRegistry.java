/*
 * Maps each caller object to its list of RuleBeacon entries, filled by addCallback and read by
 * getCallbacks.
 */
package au.com.melmeren.point.net.engine.support;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import au.com.melmeren.rules.model.zone.RuleBeacon;

/**
 * This is the callback registry and the ingress point to retrieving Regions
 */
public class CallbackRegistry {
    /**
     * Keys compare by reference, so equal but distinct callers get separate lists.
     */
    private IdentityHashMap<Object, ArrayList<RuleBeacon>> callbacks;

    public CallbackRegistry() {
        callbacks = new IdentityHashMap<>();
    }

    public void addCallback(Object caller, RuleBeacon callback) {
        ArrayList<RuleBeacon> callbackList = callbacks.get(caller);
        if (callbackList == null) {
            callbackList = new ArrayList<>();
        }
        callbackList.add(callback);
        callbacks.put(caller, callbackList);
    }

    /**
     * An unknown caller gets a fresh empty list that is not stored; a known caller gets the stored
     * list itself.
     */
    public ArrayList<RuleBeacon> getCallbacks(Object caller) {
        ArrayList<RuleBeacon> callbackList = callbacks.get(caller);
        if (callbackList==null) {
            callbackList = new ArrayList<>();
        }

        return callbackList;
    }
}
