package com.talvetro.gc.property;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Describes one Property subclass: its class, the name it is registered and listed under, and its
 * properties by JSON key. The map keeps insertion order, so generate writes keys as they were put.
 */
public abstract class PropertyClass {

    public final Class<? extends Property> objectClass;

    public final String className;

    public final HashMap<String, AbstractProperty> properties = new LinkedHashMap<String, AbstractProperty>();

    public PropertyClass(Class<? extends Property> objectClass, String className) {
        this.objectClass = objectClass;
        this.className = className;
    }

    /**
     * An empty instance for the parser to fill.
     */
    public abstract Property factory();
}
