/*
 * Serializable base type carrying a numeric objectId, set by constructor or directly, which
 * toString prints as "objectId: <value>".
 */
package com.fendavan.sdk.base;

import java.io.Serializable;

public class BaseObject implements Serializable {

    private static final long serialVersionUID = -4997613538177367619L;
    
    public long objectId;
    
    public BaseObject() {
        
    }

    public BaseObject(long objectId) {
        super();
        this.objectId = objectId;


    }

    @Override
    public String toString() {
        return "objectId: " + objectId;
    }

}
