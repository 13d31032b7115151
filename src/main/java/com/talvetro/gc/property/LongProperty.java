/*
 * Binds one long field of a Property to JSON through the subclass's get and set; generate writes
 * the value as a JSON number.
 */
package com.talvetro.gc.property;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class LongProperty extends PrimitiveProperty {

    private static final long serialVersionUID = 6434398826409447215L;

    public LongProperty(String name) {
        super(name);
    }

    public abstract void set(Property obj, long val);

    public abstract long get(Property obj);

    @Override
    public void copy(Property to, Property from) {
        set(to, get(from));
    }

    @Override
    public void generate(Property obj, JSONStringer s, String key) throws JSONException {
        s.key(key).value(get(obj));
    }

    /**
     * Takes a number; a fraction is cut off.
     */
    @Override
    public void parse(Property obj, Object jsonValue) {
        if (jsonValue instanceof Number) {
            set(obj, ((Number) jsonValue).longValue());
        } else {
            ignored(jsonValue);
        }
    }
}
