/*
 * Checks a converter between String and CharSequence: converting forward keeps the same instance,
 * converting back turns any CharSequence into its string, and null converted back is expected to
 * give an empty string.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StringCharSequenceConverterTest {

    @Test
    public void convertsBothWaysAndNullBackToEmpty() {
        StringCharSequenceConverter converter = new StringCharSequenceConverter();
        String text = "text";
        assertSame(text, converter.convert(text));
        assertEquals("built", converter.convertBack(new StringBuilder("built")));
        assertEquals("", converter.convertBack(null));
    }
}
