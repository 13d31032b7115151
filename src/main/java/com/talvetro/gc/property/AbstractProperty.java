package com.talvetro.gc.property;

import java.io.Serializable;

/**
 * Base of every entry in a PropertyClass map: a primitive, nested or array binding of one field.
 */
public abstract class AbstractProperty implements Serializable {

    private static final long serialVersionUID = -3260139713862411042L;
}
