/*
 * Wraps an AMap MapView as a uni-app component that JS pages can set up and call.
 * initComponentHostView creates the view and the AMap controller, and the drawing, clearing and
 * screenshot methods all use that controller; the activity hooks pass resume, pause and destroy on
 * to the view. Properties store the polyline color and width and the end-flag size in fields.
 * setPolylineCustomer and setPolylineCustomerSmooth read those fields to turn a JSON array of
 * lat/lng points into a polyline, an end marker and a camera move, then answer the JS callback
 * with a code and message. getMapPicture captures the map asynchronously and returns it as Base64
 * text, and clearPolyline empties the map.
 */
package com.cyrinia.shared_component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 应用：自定义可复用地图组件
 * 功能：定义地图界面基础控件，定义函数供外部调用
 *
 * 规范：
 *  1. 继承 UniVContainer 组件类 覆写初始化函数
 *  2. 供 JS 调用的函数携带 @UniJSMethod 注解
 */
public class MapSharedView extends UniVContainer<MapView> implements AMap.OnMapScreenShotListener {

    //日志
    private static final String TAG = MapSharedView.class.getSimpleName();
    //地图控件
    private MapView sharedMapView = null;
    //地图操作对象
    private AMap aMap = null;
    //上下文的定义
    private Context context = null;
    //定义漫游线颜色
    private int polylineColor = Color.GREEN;
    //路线宽度
    private int polylineWidth = 10;
    //定义终点标志图宽度
    private int flagWidth = 60;
    //定义终点标志高度
    private int flagHeight = 70;



    /**
     * Only hands its arguments to the container base class; the map itself is built in
     * initComponentHostView.
     */
    public MapSharedView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected MapView initComponentHostView(Context context) {
        Log.d(TAG,"初始化MapSHaredView");
        //绑定上下文
        this.context=context;
        //创建组件
        sharedMapView = new MapView(context);
        // MATCH_PARENT on both axes makes the map fill whatever space the container gives it.
        sharedMapView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The MapView needs its onCreate before its map is used; null means there is no saved
        // state to restore, so the map starts from its defaults.
        sharedMapView.onCreate(null);
        //地图对象
        aMap = sharedMapView.getMap();
        // aMap and context are assigned only in this method, so every drawing, clearing and
        // screenshot method depends on it having run first.
        aMap.setTrafficEnabled(true);// 显示实时路况图层，aMap是地图控制器对象。
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);//地图类型
        Log.d(TAG,"初始化MapSHaredView完毕");
        return sharedMapView;
    }

    // The map follows the page's activity: it renders while the page is shown, and its native
    // resources and render thread are freed when the page is destroyed.
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        sharedMapView.onResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        sharedMapView.onPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        sharedMapView.onDestroy();
    }


    /**
     * 将截图保存为外部存储中的 PNG 文件
     *
     * @param bitmap
     * @param status 非0，地图渲染完成，截屏无网格；0，地图未渲染完成，截屏有网格。
     */
    private  void saveCut(Bitmap bitmap,int status) {
        // The pattern yields fourteen digits down to the second, so the file is named test_, then
        // yyyyMMddHHmmss, then .png.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // A null bitmap returns before any file is opened, so nothing is created on disk.
        if (null == bitmap) {
            return;
        }
        try {
            // Writes to the root of external storage; if the file can't be opened,
            // FileNotFoundException lands in the outer catch and nothing is saved.
            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()
                    + "/test_" + sdf.format(new Date()) + ".png");//指定输出目录

            // For PNG the quality value 100 has no effect because the format is lossless; b is
            // false when compression fails.
            boolean b = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);//bitmap压缩写入文件

            // flush and close each sit in their own try, so a failing flush still lets the stream
            // be closed.
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            StringBuffer buffer = new StringBuffer();
            if (b) {
                buffer.append("截屏成功 ");
            } else {
                buffer.append("截屏失败 ");
            }
            if (status != 0) {
                buffer.append("地图渲染完成，截屏无网格");
            } else {
                buffer.append("地图未渲染完成，截屏有网格");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * @param colorHex 要设置的颜色，按 AARRGGBB 排列，如 "ff00ff00"
     */
    @UniComponentProp(name = "polylineColor")
    public void setPolylineColor(String colorHex) {
        // The color, widths and flag size belong to this map component, and only overlays drawn
        // afterwards pick up the new value.
        try{
            Log.d(TAG,"JS调用setPolylineColor"+colorHex);
            // Needs at least eight hex digits in AARRGGBB order: "ff00ff00" gives alpha 255, red
            // 0, green 255, blue 0, an opaque green. The color is assigned only after all four
            // parts parse, so a bad digit or a shorter value leaves the previous color in place.
            String alpha = colorHex.substring(0, 2);
            String red = colorHex.substring(2, 4);
            String green = colorHex.substring(4, 6);
            String blue= colorHex.substring(6,8);
            //定义漫游线颜色
          polylineColor = Color.argb(Integer.parseInt(alpha, 16), Integer.parseInt(red, 16),
                    Integer.parseInt(green, 16),Integer.parseInt(blue,16));
        }catch (NumberFormatException | IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * 设置结束标志宽度
     * @param  flagWidth 标志宽度
     */
    @UniComponentProp(name = "flagWidth")
    public void setFlagWidth(String flagWidth){
        try{
            // Integer.valueOf takes only a decimal integer such as "60"; "60px", an empty string
            // or null throws NumberFormatException, which is printed while the earlier width
            // stays.
            this.flagWidth=Integer.valueOf(flagWidth);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }
    /**
     * 设置结束标志高度
     * @param  flagHeight 标志高度
     */
    @UniComponentProp (name = "flagHeight")
    public void setFlagHeight(String flagHeight){
        try{
            // Parsed the same way as flagWidth: "70" sets 70, anything else keeps the old height.
            // Both sizes are read only when an end flag is drawn.
            this.flagHeight=Integer.valueOf(flagHeight);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }
    /**
     * 设置轨迹宽度
     * @param lineWidth
     */
    @UniComponentProp(name = "polylineWidth")
    public void setPolylineWidth(String lineWidth) {
        try{
            Log.d(TAG,"JS调用setPolylineWidth"+lineWidth);
            // A value such as "10.5" is not an integer and is rejected, so the previous width is
            // kept.
            polylineWidth = Integer.valueOf(lineWidth);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }
    /**
     * 清理绘制的轨迹
     */
    @UniJSMethod(uiThread = false)
    public void clearPolyline() {
        Log.d(TAG,"清理Polyline");
        if (aMap!=null){
            // clear removes every overlay on the map, so the end markers go along with the
            // polylines; the style fields stay as they were.
            aMap.clear();
        }
    }

    /**
     * 绘制平滑处理后的轨迹，并增加结束标志
     * @param polylineJsonArr
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void setPolylineCustomerSmooth(JSONArray polylineJsonArr, UniJSCallback callback) {
        Log.d(TAG,"JS调用setPolylineColor"+polylineJsonArr);
        JSONObject resultJson = new JSONObject();
        // An empty JSON array still prints as "[]", so it passes this check, falls through to the
        // size test below and is answered with the no-points message.
        if (TextUtils.isEmpty(polylineJsonArr.toString())) {
            try {
                resultJson.put("code", "0");
                resultJson.put("msg", "设置失败，polyline为空");
                callback.invoke(resultJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // Checked before any point is read or drawn, so a call without a callback leaves the map
        // unchanged.
        if (callback == null) {
            Log.d(TAG, "设置失败，callback为空");
            return;
        }
        try {
            List<LatLng> latLngList = new ArrayList<>();
            // Each item must be an object with lat and lng readable as numbers; otherwise the loop
            // throws into the catch below, and the caller gets code "0" with the exception message
            // before any line is drawn.
            for (int i = 0; i < polylineJsonArr.size(); i++) {
                JSONObject item = polylineJsonArr.getJSONObject(i);
                double lat = item.getDouble("lat");
                double lng = item.getDouble("lng");
                LatLng point = new LatLng(lat, lng);
                latLngList.add(point);
            }
            // The raw point count decides whether anything is drawn, but the list returned by
            // PathSmoothTool is what gets drawn, framed and marked.
            if (latLngList.size() > 0) {
                //轨迹平滑工具
                PathSmoothTool mSpathSmoothTool = new PathSmoothTool();
                //设置平滑强度
                mSpathSmoothTool.setIntensity(4);
                //对轨迹点进行平滑处理
                List<LatLng> pathoptimizeList =mSpathSmoothTool.pathOptimize(latLngList);
                        //绘制路线
                if (latLngList.size() > 0) {
                    PolylineOptions mPolyOptions = new PolylineOptions();
                    // addAll keeps the order of the points, so the line runs from the first
                    // smoothed point to the last.
                    mPolyOptions.addAll(pathoptimizeList)
                            .width(polylineWidth)
                            .color(polylineColor);
                    aMap.addPolyline(mPolyOptions);
                    LatLngBounds bounds = getLatLngBounds(pathoptimizeList);
                    // The camera jumps without animation to the bounds of the smoothed points,
                    // with 200 pixels of padding kept between them and the view edge.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                }

                //创建实例
                MarkerOptions opt = new MarkerOptions();
                //设置点坐标
                opt.position(pathoptimizeList.get(pathoptimizeList.size()-1));
                //设置显示文本
                opt.title("终点").snippet("");
                //设置是否可被拖动
                opt.draggable(true);
                // The flag image is decoded from resources on every call and scaled to flagWidth
                // by flagHeight. Here the marker is not flat, so it stays facing the screen;
                // setPolylineCustomer lays it flat on the map surface.
                opt.icon(BitmapDescriptorFactory.fromBitmap(alterSizeBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.finshingline)
                        ,flagWidth,flagHeight)));
                //设置平贴
                opt.setFlat(false);
                //添加标点
                aMap.addMarker(opt);
                // Replies carry code "1" on success and "0" on failure, each with a msg for the JS
                // side.
                resultJson.put("code", "1");
                resultJson.put("msg", "设置成功");
                callback.invoke(resultJson);
            } else {
                resultJson.put("code", "0");
                resultJson.put("msg", "设置失败，没有坐标点");
                callback.invoke(resultJson);
            }
        } catch (Exception e) {
            // Exceptions from parsing, smoothing, drawing or decoding the flag end here, so the JS
            // side gets a failure reply with the message instead of an exception.
            e.printStackTrace();
            try {
                resultJson.put("code", "0");
                resultJson.put("msg", "设置失败：" + e.getMessage());
                callback.invoke(resultJson);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 绘制轨迹，并增加结束标志
     *
     * @param polylineJsonArr
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void setPolylineCustomer(JSONArray polylineJsonArr, UniJSCallback callback) {
        Log.d(TAG,"JS调用setPolylineColor"+polylineJsonArr);
        JSONObject resultJson = new JSONObject();
        if (TextUtils.isEmpty(polylineJsonArr.toString())) {
            try {
                resultJson.put("code", "0");
                resultJson.put("msg", "设置失败，polyline为空");
                callback.invoke(resultJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if (callback == null) {
            Log.d(TAG, "设置失败，callback为空");
            return;
        }
        try {
            List<LatLng> latLngList = new ArrayList<>();
            for (int i = 0; i < polylineJsonArr.size(); i++) {
                JSONObject item = polylineJsonArr.getJSONObject(i);
                double lat = item.getDouble("lat");
                double lng = item.getDouble("lng");
                LatLng point = new LatLng(lat, lng);
                latLngList.add(point);
            }
            if (latLngList.size() > 0) {
                //计算多点为一个地图边界
                LatLngBounds bounds = getLatLngBounds(latLngList);
                // Unlike the smooth version, the camera animates to the raw points' bounds before
                // the line is drawn, using the same 200-pixel padding.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                //绘制路线
                PolylineOptions mPolyOptions = new PolylineOptions();
                mPolyOptions.addAll(latLngList)
                        .width(polylineWidth)
                        .color(polylineColor);
                aMap.addPolyline(mPolyOptions);

            //创建实例
            MarkerOptions opt = new MarkerOptions();
            //设置点坐标
            opt.position(latLngList.get(latLngList.size()-1));
            //设置显示文本
            opt.title("终点").snippet("");
            //设置是否可被拖动
            opt.draggable(true);
            // The end flag here is the same image at the same size as in the smooth version,
            // placed on the last raw point. It is laid flat on the map surface, so it turns and
            // tilts with the map.
            opt.icon(BitmapDescriptorFactory.fromBitmap(alterSizeBitmap(
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.finshingline)
                    ,flagWidth,flagHeight)));
            //设置平贴
            opt.setFlat(true);
            //添加标点
            aMap.addMarker(opt);
                resultJson.put("code", "1");
                resultJson.put("msg", "设置成功");
                callback.invoke(resultJson);
            } else {
                resultJson.put("code", "0");
                resultJson.put("msg", "设置失败，没有坐标点");
                callback.invoke(resultJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultJson.put("code", "0");
                resultJson.put("msg", "设置失败：" + e.getMessage());
                callback.invoke(resultJson);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 供 JS 端调用，截取地图后将 Base64 结果回调给 JS 端
     *
     * @param extraData
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void getMapPicture(JSONObject extraData, final UniJSCallback callback) {
        // extraData is only logged and has no effect on the capture.
        Log.i(TAG, "getMapPicture:" + extraData.toString());
        try {
            // The capture is asynchronous: this method returns at once, and the callback is
            // answered later from the listener rather than from this call.
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                // Only the variant with a status is used; the status goes to JS as initStatus,
                // along with a text telling whether the map had finished rendering.
                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    if (callback != null) {
                        JSONObject data = new JSONObject();
                        try {
                            String picture = bitmapToBase64(bitmap);
                            if (status != 0) {
                                data.put("initStatus", status);
                                data.put("initMsg", "地图渲染完成，截屏无网格");
                            } else {
                                data.put("initStatus", status);
                                data.put("initMsg", "地图未渲染完成，截屏有网格");
                            }
                            // A null bitmap gives a null picture, which is answered as a failure.
                            data.put("code", picture != null ? "1" : "0");
                            data.put("msg", picture != null ? "截图成功" : "截图失败");
                            data.put("picture", picture);
                            Log.d(TAG,"截图内容："+picture);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                data.put("code", "0");
                                data.put("msg", "截图失败，解析异常：" + e.getMessage());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                        }
                        // Invoked outside the try, so the reply is still sent when filling data
                        // failed part way.
                        callback.invoke(data);
                    }
                }
            });
        } catch (Exception e) {
            // Covers only failures in starting the capture; problems inside the listener are
            // handled there.
            e.printStackTrace();
        }
    }

    /**
     * bitmap 转 Base64
     *
     * @param bitmap
     * @return
     */
    private String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG at quality 100 is still lossy and drops any transparency, so the Base64
                // text does not encode the exact pixels of the bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                // every byte written.
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT pads with '=' and inserts a line break every 76 characters, so
                // the JS side receives multi-line text.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream again on the path where an IOException was thrown; a repeated
            // close changes nothing.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // null when the bitmap was null or encoding failed; getMapPicture reports that as a failed
        // screenshot.
        return result;
    }

    /**
     * 追踪地图经纬度边界
     *
     * @param points
     * @return
     */
    private  LatLngBounds getLatLngBounds(List<LatLng> points) {
        Log.d(TAG, "地图播放轨迹内容 创建缩放内容缩放");
        LatLngBounds.Builder b = LatLngBounds.builder();
        // A null list yields bounds built from no points at all.
        if (points == null) {
            return b.build();
        }
        // Each point widens the box; for example (30.1, 120.2) and (30.3, 120.0) give southwest
        // (30.1, 120.0) and northeast (30.3, 120.2).
        for (int i = 0; i < points.size(); i++) {
            b.include(points.get(i));
        }
        return b.build();
    }

    /**
     * 图片按比例大小压缩方法
     *
     * @param bitmap
     *            （根据Bitmap图片压缩）
     * @param width
     *            （图片按压缩后的宽度）
     * @param height
     *            （图片按压缩后的高度）
     * @return
     */
    public Bitmap alterSizeBitmap(Bitmap bitmap, int width, int height) {
        // Each axis gets its own scale, so the aspect ratio is not kept: a 120×200 image asked for
        // 60×70 scales by 0.5 and 0.35 and comes out 60×70.
        float widthScale = (float) width / bitmap.getWidth();
        float heightScale = (float) height / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(widthScale, heightScale);
        // The whole source is used, and the true flag turns on filtering so the scaled flag looks
        // smoother.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    @Override
    public void onMapScreenShot(Bitmap bitmap) {

    }

    @Override
    public void onMapScreenShot(Bitmap bitmap, int i) {

    }
}
