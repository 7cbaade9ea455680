package au.com.melmeren.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives an accessor method a name and aliases that are checked against
 * the alias passed when collecting properties.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

	// If both defaults are left empty, collectProperties always skips the annotated method.
	String name() default "";

	// This is searched with Arrays.binarySearch, so list entries in sorted order.
	String[] aliases() default {};
}
