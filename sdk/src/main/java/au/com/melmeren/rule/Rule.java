/*
 * Subclasses supply evaluate, and each isSatisfied call caches its result with a time stamp;
 * getState, getLastResult and setState read or overwrite that cached result without evaluating.
 */
package au.com.melmeren.rule;

import java.util.Date;

/**
 * Base of every condition. isSatisfied runs evaluate and keeps the result and its time; equality is identity.
 */
public abstract class Rule {

    private String  id;

    private String  name;

    private String  description;

    private boolean lastResult;

    /**
     * Null until the first isSatisfied call.
     */
    private Date    evaluationTime;

    public void setId (String id) {
        this.id = id;
    }

    public void setName (String name) {
        this.name = name;
    }

    public void setDescription (String description) {
        this.description = description;
    }

    protected abstract boolean evaluate ();

    public boolean isSatisfied () {
        lastResult = evaluate();
        evaluationTime = new Date();
        return lastResult;
    }

    protected boolean getLastResult () {
        return lastResult;
    }

    public Date getEvaluationTime () {
        return evaluationTime;
    }

    public boolean getState () {
        return lastResult;
    }

    /**
     * Replaces the cached result but leaves evaluationTime unchanged, so the time may belong to an
     * earlier evaluation.
     */
    public void setState (boolean state) {
        this.lastResult = state;
    }
}
