/*
 * Binds one float field of a Property to JSON through the subclass's get and set; copy moves the
 * value between two objects, and generate writes it under a given key.
 */
package com.talvetro.gc.property;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class FloatProperty extends PrimitiveProperty {

    private static final long serialVersionUID = 8899237413302545151L;

    public FloatProperty(String name) {
        super(name);
    }

    public abstract void set(Property obj, float val);

    public abstract float get(Property obj);

    @Override
    public void copy(Property to, Property from) {
        set(to, get(from));
    }

    /**
     * Written as a Float so that 0.1f comes out as 0.1, not as its widened double.
     */
    @Override
    public void generate(Property obj, JSONStringer s, String key) throws JSONException {
        s.key(key).value(Float.valueOf(get(obj)));
    }

    /**
     * Takes a number.
     */
    @Override
    public void parse(Property obj, Object jsonValue) {
        if (jsonValue instanceof Number) {
            set(obj, ((Number) jsonValue).floatValue());
        } else {
            ignored(jsonValue);
        }
    }
}
