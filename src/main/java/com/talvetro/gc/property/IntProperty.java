/*
 * Binds one int field of a Property to JSON through the subclass's get and set, which copy,
 * generate and parse all call.
 */
package com.talvetro.gc.property;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class IntProperty extends PrimitiveProperty {

    private static final long serialVersionUID = -5154838372301868720L;

    public IntProperty(String name) {
        super(name);
    }

    public abstract void set(Property obj, int val);

    public abstract int get(Property obj);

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
            set(obj, ((Number) jsonValue).intValue());
        } else {
            ignored(jsonValue);
        }
    }
}
