package au.com.melmeren.beans;

/**
 * The accessor type is the type of the method. This includes only three types.
 */
enum AccessorType {
    /**
     * No prefix starts with another, so at most one prefix matches a method name.
     */
    Getter("get", AccessMode.Read),
    BooleanGetter("is", AccessMode.Read),
    Setter("set", AccessMode.Write),
    ;


    /**
     * Returns a fresh array in declaration order, which is the order stripAccessorPrefix tries
     * prefixes.
     */
    public static AccessorType[] copyValues() {
        return values().clone();
    }

    private String prefix;
    private AccessMode accessMode;


    AccessorType(String prefix, AccessMode accessMode)  {
        this.prefix = prefix;
        this.accessMode = accessMode;
    }


    public String getPrefix() {
        return prefix;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }
}
