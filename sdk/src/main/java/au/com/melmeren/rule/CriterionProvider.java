/*
 * Source of the current value that a criterion rule is checked against.
 */
package au.com.melmeren.rule;

public interface CriterionProvider<T> {

    T getValue ();
}
