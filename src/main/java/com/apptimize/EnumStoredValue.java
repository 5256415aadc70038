/*
 * The constant's name is stored as a String value, so the base class reports String.class as its
 * type; the enum type is kept alongside it.
 */
package com.apptimize;

// The name of an enum constant, held for an enum variable of the given enum type.
public class EnumStoredValue extends StoredValue {

    private final String enumType;

    public EnumStoredValue(String enumType, String value) {
        super(String.class, value);
        this.enumType = enumType;
    }

    public String getEnumType() {
        return enumType;
    }
}
