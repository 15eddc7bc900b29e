/*
 * Stand-in for the online OCR service that IDCardRecognizeManager calls, which can't be had here.
 * It serves the two calls the plug-in makes, on loopback: an access token, granted only for the
 * key and secret it was started with, and ID-card recognition. It does no OCR: a card's words are
 * read from the uploaded image itself, from the JSON object in its JPEG comment.
 */
package com.example.ocr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds to a free loopback port, starts serving at construction, and url() reports that port until
 * close() stops the server. Tokens from the token endpoint are random UUIDs kept in a concurrent
 * set, which the ID-card endpoint checks against the access_token in its query string. Each
 * top-level field of the comment's JSON becomes an object holding its value under "words", and the
 * count goes in words_result_num.
 */
public class OcrServer implements AutoCloseable {

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public OcrServer(String key, String secret) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/2.0/token", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (key.equals(query.get("client_id")) && secret.equals(query.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(exchange, 200, new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 2592000));
            } else {
                reply(exchange, 401, new JSONObject().fluentPut("error", "invalid_client")
                        .fluentPut("error_description", "unknown client id or secret"));
            }
        });
        server.createContext("/rest/2.0/ocr/v1/idcard", exchange -> {
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!tokens.contains(form(exchange.getRequestURI().getRawQuery()).get("access_token"))) {
                reply(exchange, 200, new JSONObject().fluentPut("error_code", 110).fluentPut("error_msg", "Access token invalid"));
                return;
            }
            String words = jpegComment(Base64.getDecoder().decode(body.getOrDefault("image", "")));
            if (words == null) {
                reply(exchange, 200, new JSONObject().fluentPut("error_code", 216633).fluentPut("error_msg", "recognize id card error"));
                return;
            }
            JSONObject result = new JSONObject();
            JSON.parseObject(words).forEach((name, value) -> result.put(name, new JSONObject().fluentPut("words", value)));
            reply(exchange, 200, new JSONObject().fluentPut("words_result", result)
                    .fluentPut("words_result_num", result.size()).fluentPut("id_card_side", body.get("id_card_side")));
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The text of a JPEG's comment segment (marker FF FE), or null. */
    static String jpegComment(byte[] jpeg) {
        int at = 2;
        while (at + 4 <= jpeg.length && (jpeg[at] & 0xFF) == 0xFF) {
            int marker = jpeg[at + 1] & 0xFF;
            int length = ((jpeg[at + 2] & 0xFF) << 8) | (jpeg[at + 3] & 0xFF);
            if (marker == 0xFE) {
                return new String(jpeg, at + 4, length - 2, StandardCharsets.UTF_8);
            }
            if (marker == 0xDA) {
                return null;
            }
            at += 2 + length;
        }
        return null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
