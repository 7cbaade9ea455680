/*
 * Anything that can report a display title.
 */
package au.com.melmeren.rule.metadata;

public interface Describable {

    String getTitle();
}
