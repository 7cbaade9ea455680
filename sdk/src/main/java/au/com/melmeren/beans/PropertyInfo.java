package au.com.melmeren.beans;

import au.com.melmeren.util.Strings;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PropertyInfo contains information about a property of an object.
 * 
 * @param <TC> the type of the class declaring the property
 * @param <TP> the type of the property
 */
public class PropertyInfo<TC, TP> {

    private String name;
    private Class<TC> beanClass;
    private Class<TP> propertyType;

    /**
     * Holds at most one method per AccessMode.
     */
    private Map<AccessMode, Method> accessors;
    private Set<String> aliases;
    private boolean enabled = true;
    private boolean typeFromAnnotation;

    /**
     * Returns the property type of this property.
     * 
     * @return the property type
     */
    public Class<TP> getPropertyType() {
        return propertyType;
    }

    /**
     * Creates a property without accessors.
     * 
     * @param name the property name
     * @param cls the class declaring the property
     * @param propertyType the property type
     * @param typeFromAnn whether the type was taken from a PropertyType annotation
     */
    public PropertyInfo(String name, Class<TC> cls, Class<TP> propertyType, boolean typeFromAnn) {
        this.name = name;
        this.beanClass = cls;
        this.propertyType = propertyType;
        this.typeFromAnnotation = typeFromAnn;

        accessors = new HashMap<AccessMode, Method>();
        aliases = new HashSet<String>();
    }

    /**
     * Returns the name of this property.
     * 
     * @return The property name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the AccessModes this property supports.
     * 
     * @return the supported access modes
     */
    public EnumSet<AccessMode> getAccessModes() {
        // Returns a new set, so changing it does not change the accessors.
        EnumSet<AccessMode> result = EnumSet.noneOf(AccessMode.class);

        for (AccessMode accessMode : accessors.keySet()) {
            result.add(accessMode);
        }

        return result;
    }

    private void putAccessor(AccessMode accessMode, Method method) {
        accessors.put(accessMode, method);
    }

    /**
     * Collects properties from public methods of beanClass and its superclasses, stopping before
     * stopClass. Methods whose Alias matches alias are skipped, and the result is filtered by
     * allowedModes and sorted by Order priority. A null allowedModes keeps every property.
     */
    public static <TC> Set<PropertyInfo<TC, ?>> collectProperties(Class<TC> beanClass,
            Set<AccessMode> allowedModes, Class<? super TC> stopClass, String alias) {
        if (allowedModes == null) {
            allowedModes = AccessMode.NO_MODES;
        }

        Map<String, PropertyInfo<TC, ?>> propertyMap = new HashMap<String, PropertyInfo<TC, ?>>();

        Class<? super TC> cls = beanClass;

        // Type overrides come only from annotations on beanClass, keyed by property name. A later
        // entry with the same name replaces an earlier one.
        Map<String, Class<?>> annotations = new HashMap<String, Class<?>>();
        for (Annotation a : beanClass.getAnnotations()) {
            if (a instanceof PropertyTypes) {
                for (PropertyType pt : ((PropertyTypes) a).types()) {
                    annotations.put(pt.name(), pt.type());
                }
            } else if (a instanceof PropertyType) {
                PropertyType pt = (PropertyType) a;
                annotations.put(pt.name(), pt.type());
            }
        }

        /*
         * Map methods to property info. Consider the methods on a
         * class and its super classes, stopping before stopClass if given.
         */

        Map<PropertyInfo<TC, ?>, Integer> orders = new HashMap<PropertyInfo<TC, ?>, Integer>();

        // Because this is a do-while, beanClass is always scanned even when it equals stopClass.
        do {
            for (Method m : cls.getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers())) {

                    if (m.isAnnotationPresent(Alias.class)) {
                        Alias a = m.getAnnotation(Alias.class);
                        String mainAlias = a.name();
                        String[] aliases = a.aliases();

                        boolean nameBlank = Strings.isBlank(mainAlias);
                        boolean noAliases = aliases.length == 0;

                        // Methods with an empty Alias, or one matching the given alias, are skipped.
                        boolean skip;
                        if (nameBlank && noAliases) {
                            skip = true;
                        } else {
                            // Arrays.binarySearch requires aliases to be sorted. A match on the
                            // name or on any alias skips the method.
                            skip = mainAlias.equals(alias) || alias != null && Arrays.binarySearch(aliases, alias) > -1;
                        }

                        if (skip) {
                            continue;
                        }
                    }

                    m.setAccessible(true); // Needed for reflection.

                    String mname = m.getName();
                    Class<?>[] ptypes = m.getParameterTypes();
                    Holder<AccessorType> accType = new Holder<AccessorType>();
                    // This sets accType as a side effect. accType is only read when propName is
                    // non-null.
                    String propName = stripAccessorPrefix(mname, accType);

                    if (propName == null) {
                        // neither a getter nor setter.
                        continue;
                    }

                    // Get the type of the property
                    Class<?> propType = null;
                    boolean fromAnn = false;
                    boolean validate = false;

                    // An annotated type takes precedence over the getter return type and the
                    // setter parameter type.
                    if (annotations.containsKey(propName)) {
                        propType = annotations.get(propName);
                        fromAnn = true;
                    }

                    switch (accType.get()) {
                    case Getter:
                    case BooleanGetter:
                        // Only a no-argument getter is recorded, so getX(int) is ignored.
                        validate = ptypes.length == 0;
                        if (propType == null)
                            propType = m.getReturnType();
                        break;
                    case Setter:
                        validate = ptypes.length == 1;

                        // Annotation type takes precedence.
                        if (propType == null && validate)
                            propType = ptypes[0];
                        break;
                    }

                    if (validate) {
                        // Methods without an Order annotation get priority 0.
                        int order = 0;

                        if (m.isAnnotationPresent(Order.class))
                            order = m.getAnnotation(Order.class).priority();

                        addAccessor(propertyMap, orders, propName, m, accType.get().getAccessMode(),
                                propType, beanClass, fromAnn, order);
                    }
                }
            }

            /*
             * Move to super class.
             */
            cls = cls.getSuperclass();
        } while (cls != null && (stopClass == null || cls != stopClass));

        List<PropertyInfo<TC, ?>> sorter = new ArrayList<PropertyInfo<TC, ?>>();

        for (PropertyInfo<TC, ?> p : propertyMap.values()) {
            // A property is kept only if it has every allowed mode. READ_ONLY keeps both read-only
            // and read-write properties, and NO_MODES keeps all.
            if (p.getAccessModes().containsAll(allowedModes)) {
                sorter.add(p);
            }
        }

        Collections.sort(sorter, new PriorityComparator(orders));

        // LinkedHashSet keeps the sorted order for callers.
        return new LinkedHashSet<PropertyInfo<TC, ?>>(sorter);
    }

    private static <TC, TP> void addAccessor(Map<String, PropertyInfo<TC, ?>> propertyMap,
            Map<PropertyInfo<TC, ?>, Integer> orders, String propertyName, Method m,
            AccessMode accMode, Class<TP> propertyType, Class<TC> cls, boolean fromAnn, int order) {
        // Accessors combine into one property only when their types are identical (==). A mismatch
        // drops what was collected so far, and a later method of that name starts the property
        // again.
        if (propertyMap.containsKey(propertyName)) {
            PropertyInfo<TC, ?> prop = propertyMap.get(propertyName);
            // Check to see if the property types match. If they do not, remove it from the objects.
            // Note, this may mean that the property is ultimately disabled.

            if (prop.getPropertyType() == propertyType) {
                prop.putAccessor(accMode, m);
            } else {
                propertyMap.remove(propertyName);
            }
        } else {
            PropertyInfo<TC, TP> p = new PropertyInfo<TC, TP>(propertyName, cls, propertyType, fromAnn);
            p.putAccessor(accMode, m);
            propertyMap.put(propertyName, p);
            orders.put(p, order);
        }
    }

    private static String stripAccessorPrefix(String mname, Holder<AccessorType> outType) {
        for (AccessorType type : AccessorType.copyValues()) {
            String p = type.getPrefix();
            int prefixLen = p.length();

            // Prefixes are tried in AccessorType order. A bare prefix such as "get" is not an
            // accessor; the text after the prefix goes to Strings.toCamelCase.
            if (mname.startsWith(p)) {
                if (mname.length() > p.length()) {
                    String s = mname.substring(prefixLen);
                    outType.set(type);
                    return Strings.toCamelCase(s);
                }
            }
        }

        return null;
    }

    /**
     * Any failure, including a missing write accessor or an exception from the setter, is rethrown
     * wrapped in a RuntimeException.
     */
    public void write(TC item, TP value) {
        try {
            AccessMode mode = AccessMode.Write;

            if (!accessors.containsKey(mode))
                throw new MissingAccessorException(mode, this);

            accessors.get(mode).invoke(item, value);
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    public TP read(TC item) {
        try {
            AccessMode mode = AccessMode.Read;

            if (!accessors.containsKey(mode))
                throw new MissingAccessorException(mode, this);

            // The cast is unchecked, so the returned value is not checked against TP here.
            return (TP) accessors.get(mode).invoke(item);

        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
