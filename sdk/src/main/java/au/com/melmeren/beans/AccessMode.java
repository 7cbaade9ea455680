package au.com.melmeren.beans;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Specifies the access mode of the property.
 * 
 * Properties may either be Read and / or Write.
 */
public enum AccessMode {
    /**
     * Each accessor method maps to one of these through AccessorType.
     */
    Read, Write;

    /**
     * Read only access modes.
     */
    public static final Set<AccessMode> READ_ONLY = Collections.unmodifiableSet(EnumSet
            .of(AccessMode.Read));

    /**
     * Write only access mode
     */
    public static final Set<AccessMode> WRITE_ONLY = Collections.unmodifiableSet(EnumSet
            .of(AccessMode.Write));

    /**
     * All access modes.
     */
    public static final Set<AccessMode> ALL_MODES = Collections.unmodifiableSet(EnumSet
            .allOf(AccessMode.class));

    /**
     * This is the default for a null allowedModes in collectProperties. Since every set contains
     * the empty set, it keeps every property.
     */
    static final Set<AccessMode> NO_MODES = Collections.unmodifiableSet(EnumSet.noneOf(AccessMode.class));
}
