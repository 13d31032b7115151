/*
 * Binds one String field of a Property to JSON through the subclass's get and set; unlike the
 * other primitive bindings, parse accepts every value.
 */
package com.talvetro.gc.property;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class StringProperty extends PrimitiveProperty {

    private static final long serialVersionUID = 2197262342113426961L;

    public StringProperty(String name) {
        super(name);
    }

    /**
     * Implementations may receive null here, both from parse and from copy of a field whose get
     * returns null.
     */
    public abstract void set(Property obj, String val);

    public abstract String get(Property obj);

    @Override
    public void copy(Property to, Property from) {
        set(to, get(from));
    }

    /**
     * A null value is left out.
     */
    @Override
    public void generate(Property obj, JSONStringer s, String key) throws JSONException {
        String val = get(obj);
        // With no entry written, the generated object has no key at all for this field.
        if (val != null) {
            s.key(key).value(val);
        }
    }

    /**
     * Any value is taken in its String form; JSONObject.NULL gives null.
     */
    @Override
    public void parse(Property obj, Object jsonValue) {
        set(obj, isNull(jsonValue) ? null : String.valueOf(jsonValue));
    }
}
