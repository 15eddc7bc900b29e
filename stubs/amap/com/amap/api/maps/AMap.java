/*
 * Stand-in for the AMap 3D map SDK (com.amap.api.maps), whose map engine is native code that
 * does not run here: no map is rendered. It keeps what the plug-in hands it (lines, markers, the
 * camera's bounds) so that the result can be read, with only the members the plug-in uses.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLngBounds cameraBounds;

    AMap(MapView view) {
        this.view = view;
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    /** Traffic and map type only change how a renderer draws; there is none here. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }

    public void animateCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }

    /** Draws the map view as it stands and answers later on the main thread, status 1 (drawn). */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            listener.onMapScreenShot(bitmap);
            listener.onMapScreenShot(bitmap, 1);
        });
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }
}
