/*
 * Stand-in for the AMap 3D map SDK (com.amap.api.maps), whose map engine is native code that
 * does not run here: no map is rendered. It keeps what the plug-in hands it (lines, markers, the
 * camera's bounds) so that the result can be read, with only the members the plug-in uses.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
