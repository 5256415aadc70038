/*
 * Checks a source built on a ResourceHost lambda. Every URI, whatever its scheme, is expected to
 * yield the same placeholder drawable, one pixel wide, while the URIs are recorded in request
 * order until clear empties the list.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriDrawableSourceTest {

    @Test
    public void recordsUrisInOrderAndHandsBackOnePlaceholder() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // ResourceHost has a single method, so a lambda that returns the app's Resources serves as
        // the host.
        UriDrawableSource source = new UriDrawableSource(() -> resources);
        URI first = URI.create("https://example.com/a.png");
        URI second = URI.create("file:///b.png");

        Drawable drawable = source.getDrawable(first);
        // A second URI gets the very same drawable instance, not a new one.
        assertSame(drawable, source.getDrawable(second));
        assertEquals(1, drawable.getIntrinsicWidth());
        assertEquals(Arrays.asList(first, second), source.getUris());
        // The Resources are expected to come straight from the host, as the same instance.
        assertSame(resources, source.getResources());

        source.clear();
        assertTrue(source.getUris().isEmpty());
    }
}
