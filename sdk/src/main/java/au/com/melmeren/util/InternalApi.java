package au.com.melmeren.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks members meant for the SDK's own use.
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface InternalApi {
}
