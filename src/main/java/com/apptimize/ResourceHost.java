/*
 * A single-method interface, so a lambda that returns Resources can serve as one, as the drawable
 * test does.
 */
package com.apptimize;

import android.content.res.Resources;

// The owner of the Resources that drawables are built on, such as an Android Context.
public interface ResourceHost {

    Resources getResources();
}
