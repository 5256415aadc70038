/*
 * Builds keys joined by a slash and strips their first segment; the kind "var" with the name
 * "limit" gives "var/limit".
 */
package com.apptimize;

// Store keys: a kind, an optional qualifier and a name, joined by a separator.
public class KeyUtil {

    private static final String SEPARATOR = "/";

    public static String compose(String kind, String qualifier, String name) {
        StringBuilder key = new StringBuilder(kind);
        // A null qualifier is left out rather than written as an empty segment, so compose("a",
        // null, "b") is "a/b".
        if (qualifier != null) {
            key.append(SEPARATOR).append(qualifier);
        }
        return key.append(SEPARATOR).append(name).toString();
    }

    // The key without its kind, for log lines.
    public static String describe(String key) {
        // Drops everything up to the first separator; a key without one comes back unchanged,
        // because indexOf returns -1.
        return key.substring(key.indexOf(SEPARATOR) + 1);
    }
}
