/*
 * Pairs a value with the class it is declared as; the class is kept separately, so a null value
 * still carries a type.
 */
package com.apptimize;

// A value that the experiment store holds under a key.
public class StoredValue {

    private final Class<?> type;
    private final Object value;

    public StoredValue(Class<?> type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * True for a stored null; the tests expect such a variable to read as its default value.
     */
    public boolean isNull() {
        return value == null;
    }

    public Object getValue() {
        return value;
    }
}
