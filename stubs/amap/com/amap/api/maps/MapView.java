/*
 * Stand-in for the AMap 3D map SDK (com.amap.api.maps), whose map engine is native code that
 * does not run here: no map is rendered. It keeps what the plug-in hands it (lines, markers, the
 * camera's bounds) so that the result can be read, with only the members the plug-in uses.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map = new AMap(this);
    /** Where the map engine would be: it renders while resumed and is freed once destroyed. */
    private String state = "created";

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public AMap getMap() {
        return map;
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    public void onDestroy() {
        state = "destroyed";
    }

    public String getState() {
        return state;
    }
}
