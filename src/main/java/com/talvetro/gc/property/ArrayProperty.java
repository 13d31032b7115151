/*
 * Describes a list-valued field: it keeps the element class given at construction, and subclasses
 * read and write the list on a Property.
 */
package com.talvetro.gc.property;

import java.util.List;

public abstract class ArrayProperty extends AbstractProperty {
    private Class<?> mElementType;

    public ArrayProperty(Class<?> elementType) {
        mElementType = elementType;
    }

    public Class<?> elementType() {
        return mElementType;
    }

    public abstract List<?> get(Property r);

    public abstract void set(Property r, List<?> o);
}
