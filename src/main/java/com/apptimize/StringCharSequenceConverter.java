/*
 * Converts between String and CharSequence. convert passes the String through unchanged, and
 * convertBack calls toString on a CharSequence, mapping null to an empty string.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {

    @Override
    public String convertBack(CharSequence object) {
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    @Override
    public CharSequence convert(String object) {
        return object;
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetClass() {
        return CharSequence.class;
    }
}
