/*
 * Maps URIs to drawables and back, releases drawables that are no longer needed, and gives access
 * to the Resources they are built on.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

public interface DrawableResolver {

    Drawable getDrawable(URI uri);

    URI getUri(Drawable drawable);

    void release(Drawable drawable);

    Resources getResources();
}
