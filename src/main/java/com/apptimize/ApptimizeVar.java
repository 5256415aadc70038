/*
 * Describes a typed variable by name, type, default value and optional enum type; VarAccessor
 * reads these package-private fields to build the store key and resolve the value.
 */
package com.apptimize;

// A dynamic variable; an enum variable is a String variable, whose value is a constant's name, with its enum's type name.
public class ApptimizeVar<T> {

    final String name;
    final Class<T> type;
    final T defaultValue;
    /**
     * Null when the variable is not an enum variable, as with the tests' Integer variable.
     */
    final String enumType;

    public ApptimizeVar(String name, Class<T> type, T defaultValue, String enumType) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.enumType = enumType;
    }
}
