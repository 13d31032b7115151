package com.talvetro.gc.property;

/**
 * Holds one nested resource; type() names its class, which must be registered in Property.
 */
public abstract class NestedProperty extends AbstractProperty {

    private static final long serialVersionUID = 4047911874431581806L;

    private Class<? extends Property> mType;

    public NestedProperty(Class<? extends Property> type) {
        mType = type;
    }

    public Class<?> type() {
        return mType;
    }

    public abstract Property get(Property obj);

    public abstract void set(Property obj, Property val);
}
