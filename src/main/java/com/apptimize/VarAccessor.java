/*
 * Reads the package-private fields of ApptimizeVar from within the same package and maps each
 * variable to its store key.
 */
package com.apptimize;

public class VarAccessor {

    private static final String VARIABLE_KIND = "var";

    public static String getKey(ApptimizeVar<?> var) {
        // There is no qualifier, so the variable limit has the key var/limit.
        return KeyUtil.compose(VARIABLE_KIND, null, var.name);
    }

    public static Class<?> getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    public static String getEnumType(ApptimizeVar<?> var) {
        return var.enumType;
    }
}
