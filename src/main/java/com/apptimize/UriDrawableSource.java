/*
 * Acts as a DrawableResolver that records the URIs asked for and returns one shared placeholder
 * for each of them. Callers can later read the recorded URIs with getUris and reset them with
 * clear. The reverse operations, release and getUri, always throw UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// Records every requested URI and hands back the same 1x1 placeholder drawable.
class UriDrawableSource implements DrawableResolver {

    /**
     * Grows with every request, duplicates included, until clear is called. getUris returns this
     * live list, not a copy.
     */
    private List<URI> uris;
    private Bitmap bitmap;
    private BitmapDrawable drawable;
    final ResourceHost owner;

    UriDrawableSource(ResourceHost owner) {
        this.owner = owner;
        uris = new ArrayList<URI>();
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads owner, so owner must be assigned before this line. A null owner
        // throws here.
        drawable = new BitmapDrawable(getResources(), bitmap);
    }

    public void clear() {
        uris.clear();
    }

    public List<URI> getUris() {
        return uris;
    }

    @Override
    public void release(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Drawable getDrawable(URI uri) {
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return owner.getResources();
    }
}
