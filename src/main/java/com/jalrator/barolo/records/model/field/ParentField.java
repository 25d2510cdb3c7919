/*
 * Shared serializable base holding the string value that every field wrapper carries.
 */
package com.jalrator.barolo.records.model.field;

import java.io.Serializable;

public abstract class ParentField implements Serializable {

    public String value;

    public ParentField() {
    }
}
