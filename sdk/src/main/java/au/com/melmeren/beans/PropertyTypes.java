package au.com.melmeren.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides a list of property types to be associated.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyTypes {
    // Entries are read in order, and a repeated name keeps the last type.
    PropertyType[] types();
}
