package au.com.melmeren.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows accessor methods to be marked as having a priority,
 * used to order the collected properties.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
	// Methods without Order also get 0, so unannotated accessors share the default priority.
	int priority() default 0;
}
