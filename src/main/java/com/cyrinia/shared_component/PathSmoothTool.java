package com.cyrinia.shared_component;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹平滑工具：去掉跳离前后两点的噪点，再对经纬度做滑动平均滤波。
 * The intensity is the filter's half-width in points: the higher, the smoother. The start and end
 * points are kept as they are.
 */
public class PathSmoothTool {

    // A point is a jump when it lies this much farther from its neighbours than they lie apart.
    private static final double JUMP_RATIO = 3;
    // Jumps shorter than this, in metres, are ordinary GPS jitter and stay for the filter.
    private static final double JUMP_MIN_METERS = 20;

    private int intensity = 3;

    /**
     * 设置平滑强度
     */
    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public List<LatLng> pathOptimize(List<LatLng> points) {
        return filter(removeJumps(points));
    }

    private List<LatLng> removeJumps(List<LatLng> points) {
        List<LatLng> kept = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            LatLng point = points.get(i);
            if (i > 0 && i < points.size() - 1) {
                LatLng previous = kept.get(kept.size() - 1);
                LatLng next = points.get(i + 1);
                double detour = distance(previous, point) + distance(point, next);
                if (detour > JUMP_MIN_METERS && detour > JUMP_RATIO * distance(previous, next)) {
                    continue;
                }
            }
            kept.add(point);
        }
        return kept;
    }

    private List<LatLng> filter(List<LatLng> points) {
        List<LatLng> smoothed = new ArrayList<>();
        int last = points.size() - 1;
        for (int i = 0; i <= last; i++) {
            // The window shrinks near the ends so that it stays centred on the point.
            int radius = Math.min(intensity, Math.min(i, last - i));
            double latitude = 0;
            double longitude = 0;
            for (int j = i - radius; j <= i + radius; j++) {
                latitude += points.get(j).latitude;
                longitude += points.get(j).longitude;
            }
            smoothed.add(new LatLng(latitude / (2 * radius + 1), longitude / (2 * radius + 1)));
        }
        return smoothed;
    }

    private static double distance(LatLng a, LatLng b) {
        double metersPerDegree = 111320;
        double dy = (a.latitude - b.latitude) * metersPerDegree;
        double dx = (a.longitude - b.longitude) * metersPerDegree * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
