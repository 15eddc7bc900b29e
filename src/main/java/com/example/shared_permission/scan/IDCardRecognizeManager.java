/*
 * Keeps one shared instance holding the credentials and a cached access token. getUserInfo reads
 * and Base64-encodes the image and posts it as a form to the ID-card endpoint. The token comes
 * from getAccessToken, which fetches it on first need through a client-credentials exchange. The
 * result is the words_result object as JSON text, or the string error. A response with an
 * error_code drops the token, and initScanPlugin drops it too, so the next call exchanges again.
 */
package com.example.shared_permission.scan;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 身份证识别：用 key 和 secret 向在线 OCR 服务换取 access token，再上传图片（Base64）识别。
 * The service's address is the system property idcard.ocr.url, by default the real service.
 */
public class IDCardRecognizeManager {

    private static final String TAG = "IDCardRecognizeManager";
    private static final String DEFAULT_URL = "https://aip.baidubce.com";
    private static final IDCardRecognizeManager instance = new IDCardRecognizeManager();

    private String scanKey;
    private String scanSecret;
    private String accessToken;

    public static IDCardRecognizeManager getInstance() {
        return instance;
    }

    public synchronized void initScanPlugin(String scanKey, String scanSecret) {
        this.scanKey = scanKey;
        this.scanSecret = scanSecret;
        // The cached token belongs to the old credentials, so it is dropped.
        this.accessToken = null;
    }

    /**
     * Recognizes the front of a card.
     */
    public String getUserInfo(String imagePath) {
        return getUserInfo(imagePath, "front");
    }

    /**
     * Returns the card's recognized words as a JSON object, or "error".
     *
     * @param side front or back
     */
    public String getUserInfo(String imagePath, String side) {
        try {
            String image = Base64.encodeToString(Files.readAllBytes(new File(imagePath).toPath()), Base64.NO_WRAP);
            // Base64 contains +, / and =, which must be URL-encoded to survive form decoding,
            // where + would turn into a space.
            JSONObject result = JSON.parseObject(post("/rest/2.0/ocr/v1/idcard?access_token=" + getAccessToken(),
                    "id_card_side=" + side + "&image=" + URLEncoder.encode(image, "UTF-8")));
            JSONObject words = result.getJSONObject("words_result");
            // A missing or empty words_result counts as failure.
            if (words == null || words.isEmpty()) {
                Log.e(TAG, "识别失败：" + result);
                if (result.containsKey("error_code")) {
                    accessToken = null;
                }
                return "error";
            }
            return words.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, from reading the file to the network, ends as the same error value.
            return "error";
        }
    }

    /**
     * Synchronized with initScanPlugin, so concurrent recognitions share one exchange and never
     * read credentials mid-update.
     */
    private synchronized String getAccessToken() throws Exception {
        if (accessToken == null) {
            JSONObject token = JSON.parseObject(post("/oauth/2.0/token?grant_type=client_credentials&client_id="
                    + URLEncoder.encode(scanKey, "UTF-8") + "&client_secret=" + URLEncoder.encode(scanSecret, "UTF-8"), ""));
            accessToken = token.getString("access_token");
            if (accessToken == null) {
                throw new IllegalStateException("no access token: " + token);
            }
        }
        return accessToken;
    }

    private static String post(String path, String form) throws Exception {
        // The property is read on every request, so changing it takes effect on the next call.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("idcard.ocr.url", DEFAULT_URL) + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Status codes of 400 and above come through the error stream, so the service's JSON error
        // body is still returned and parsed.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
