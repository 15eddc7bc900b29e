/*
 * Robolectric tests of the map component reached through the host. Each test gets a fresh host
 * whose map has a line color, line width and flag size set with "<map>.name=value" calls. draw
 * sends a drawing method with a JSON track and returns the "code" of its callback: "1" when the
 * track is drawn and "0" when it is refused. The tests then inspect the AMap's polylines, markers
 * and camera bounds. They also check that the view follows the page lifecycle and that
 * getMapPicture returns a base64 JPEG of the view's size.
 */
package com.cyrinia.shared_component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.example.host.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MapSharedViewTest {

    private UniHost host;
    private MapView view;
    private AMap map;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        view = (MapView) host.components.get("map").getHostView();
        map = view.getMap();
        // The color takes eight hex digits with alpha first, so ffff0000 is opaque red, the color
        // the first test expects on the line.
        host.call("<map>.polylineColor=ffff0000");
        host.call("<map>.polylineWidth=8");
        // Flag size in pixels; the first test finds a 40 by 50 icon bitmap.
        host.call("<map>.flagWidth=40");
        host.call("<map>.flagHeight=50");
    }

    /**
     * Reads the code from the latest callback line for that method, so each draw must be checked
     * before the next call.
     */
    private String draw(String method, String track) throws Exception {
        host.call("<map>." + method + " " + track);
        return host.last("callback <map>." + method).getString("code");
    }

    /**
     * Builds a JSON array of lat/lng objects; {{30.1, 120.1}} becomes [{"lat":30.1,"lng":120.1}].
     */
    private static String track(double[][] points) {
        List<String> items = new ArrayList<>();
        for (double[] point : points) {
            items.add("{\"lat\":" + point[0] + ",\"lng\":" + point[1] + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    @Test
    public void theTrackIsDrawnWithTheFlagAtItsEnd() throws Exception {
        // A color without its alpha digits keeps the color set before.
        host.call("<map>.polylineColor=00ff00");
        // The flag goes on the last point (30.15, 120.4), not the northernmost one, while the
        // camera bounds span all points: south 30.1, east 120.4.
        assertEquals("1", draw("setPolylineCustomer", track(new double[][]{{30.1, 120.1}, {30.2, 120.3}, {30.15, 120.4}})));
        PolylineOptions line = map.getPolylines().get(0);
        assertEquals(Color.RED, line.getColor());
        assertEquals(8f, line.getWidth(), 0);
        assertEquals(3, line.getPoints().size());
        MarkerOptions flag = map.getMarkers().get(0);
        assertEquals(30.15, flag.getPosition().latitude, 0);
        assertEquals(120.4, flag.getPosition().longitude, 0);
        // A plain track gets a flat flag; the smoothed track's flag is not flat.
        assertTrue(flag.isFlat());
        assertEquals(40, flag.getIcon().getBitmap().getWidth());
        assertEquals(50, flag.getIcon().getBitmap().getHeight());
        assertEquals(30.1, map.getCameraBounds().southwest.latitude, 0);
        assertEquals(120.4, map.getCameraBounds().northeast.longitude, 0);
    }

    @Test
    public void theSmoothedTrackLiesCloserToItsLine() throws Exception {
        // A track due north along longitude 120, zig-zagging 5 m either side, with one 500 m jump.
        double[][] points = new double[30][];
        for (int i = 0; i < points.length; i++) {
            // Even i sits 0.00005 east and odd i 0.00005 west of 120; i = 0 gives (30, 120.00005)
            // and i = 1 gives (30.0001, 119.99995).
            points[i] = new double[]{30 + i * 0.0001, 120 + (i % 2 == 0 ? 0.00005 : -0.00005)};
        }
        points[15][1] = 120.005;
        assertEquals("1", draw("setPolylineCustomerSmooth", track(points)));
        List<LatLng> smoothed = map.getPolylines().get(0).getPoints();
        double off = 0;
        // The ends are skipped here and checked by latitude below; every inner point must lie
        // within 0.00002 of 120, under half the zig-zag.
        for (LatLng point : smoothed.subList(1, smoothed.size() - 1)) {
            off = Math.max(off, Math.abs(point.longitude - 120));
        }
        // Without the jump dropped, its 0.005 would shift its neighbours by more than 0.0005.
        assertTrue(off < 0.00002);
        // Smoothing keeps the track's ends within 0.00001 degrees of the first and last input
        // latitudes.
        assertEquals(points[0][0], smoothed.get(0).latitude, 0.00001);
        assertEquals(points[29][0], smoothed.get(smoothed.size() - 1).latitude, 0.00001);
        MarkerOptions flag = map.getMarkers().get(0);
        assertEquals(smoothed.get(smoothed.size() - 1), flag.getPosition());
        assertFalse(flag.isFlat());
    }

    @Test
    public void aTrackWithoutPointsIsRefused() throws Exception {
        // An empty array and a point lacking lng both answer "0", and nothing is drawn for either.
        assertEquals("0", draw("setPolylineCustomer", "[]"));
        assertEquals("0", draw("setPolylineCustomerSmooth", "[]"));
        assertEquals("0", draw("setPolylineCustomer", "[{\"lat\":30.1}]"));
        assertTrue(map.getPolylines().isEmpty() && map.getMarkers().isEmpty());
    }

    @Test
    public void clearPolylineRemovesLinesAndFlags() throws Exception {
        draw("setPolylineCustomer", track(new double[][]{{30.1, 120.1}, {30.2, 120.3}}));
        draw("setPolylineCustomerSmooth", track(new double[][]{{30.1, 120.1}, {30.2, 120.3}}));
        // Each draw adds one flag; clearPolyline must remove the lines and flags of both methods.
        assertEquals(2, map.getMarkers().size());
        host.call("<map>.clearPolyline");
        assertTrue(map.getPolylines().isEmpty() && map.getMarkers().isEmpty());
    }

    @Test
    public void theMapFollowsThePage() throws Exception {
        host.page.pause();
        assertEquals("paused", view.getState());
        host.page.resume();
        assertEquals("resumed", view.getState());
        host.close();
        assertEquals("destroyed", view.getState());
    }

    @Test
    public void thePictureIsAJpegOfTheMap() throws Exception {
        host.call("<map>.getMapPicture {}");
        JSONObject answer = host.last("callback <map>.getMapPicture");
        assertEquals("1", answer.getString("code"));
        assertEquals(1, answer.getIntValue("initStatus"));
        byte[] jpeg = Base64.decode(answer.getString("picture"), Base64.DEFAULT);
        // A JPEG starts with the bytes FF D8, so the second byte must be D8 before the image is
        // decoded.
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        // A zero-width view would make the size checks below pass trivially.
        assertTrue(view.getWidth() > 0);
        assertEquals(view.getWidth(), image.getWidth());
        assertEquals(view.getHeight(), image.getHeight());
    }
}
