/*
 * Stand-in for the AMap 3D map SDK (com.amap.api.maps), whose map engine is native code that
 * does not run here: no map is rendered. It keeps what the plug-in hands it (lines, markers, the
 * camera's bounds) so that the result can be read, with only the members the plug-in uses.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private boolean draggable;
    private BitmapDescriptor icon;
    private boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isFlat() {
        return flat;
    }
}
