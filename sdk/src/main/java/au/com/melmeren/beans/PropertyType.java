package au.com.melmeren.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associates a property name with a type.  This type takes precedence
 * over the type inferred from the property's accessor methods.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyType {
	// Must equal the property name derived from the accessor after the prefix is stripped and the
	// remainder camel-cased.
	String name();
	Class type();
}
