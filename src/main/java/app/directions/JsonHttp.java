/*
 * Thin OkHttp helpers for GET and JSON POST, with or without gzip request compression. Every call
 * builds a fresh client from the current static timeouts, runs synchronously on the calling thread
 * and returns the whole response body as a string. The *Object variants then parse that string as
 * a JSON object, turning parse errors into IOException.
 */
package app.directions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class JsonHttp {
    public static final MediaType JSON_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * Mutable and read on each buildClient call, so a change applies to requests started
     * afterwards.
     */
    public static long connectTimeoutMs = 15000;
    public static long readTimeoutMs = 30000;

    public static String get(String address) throws IOException {
        Request request = new Request.Builder().url(address).build();
        return buildClient()
                .newCall(request).execute()
                .body().string();
    }

    public static String postJson(String url, JSONAware request) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Closing the writer before toByteArray flushes its buffered characters into the byte
        // stream.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

        JSONValue.writeJSONString(request, osw);
        osw.close();
        RequestBody requestBody = RequestBody.create(JSON_TYPE, os.toByteArray());

        Request request1 = new Request.Builder()
                .post(requestBody)
                .url(url)
                .build();

        return buildClient()
                .newCall(request1).execute()
                .body()
                .string();
    }

    private static OkHttpClient buildClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    private static JSONObject parseObject(String json) throws IOException {
        try {
            // A valid JSON value that is not an object, such as an array, fails this cast with
            // ClassCastException rather than IOException.
            return (JSONObject) JSONValue.parseWithException(json);
        } catch (ParseException e) {
            throw new IOException("response not in json-format", e);
        }
    }

    public static JSONObject postJsonObject(String url, JSONAware request) throws IOException {
        return parseObject(postJson(url, request));
    }

    public static String postGzipJson(String url, JSONAware request) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzs = new GZIPOutputStream(os);
        OutputStreamWriter osw = new OutputStreamWriter(gzs, "UTF-8");

        JSONValue.writeJSONString(request, osw);
        // Closing the writer also closes the GZIP stream, which writes the gzip trailer, so the
        // bytes must be taken after this. The extra gzs.close() has no further effect.
        osw.close();
        gzs.close();

        RequestBody requestBody = RequestBody.create(JSON_TYPE, os.toByteArray());

        Request request1 = new Request.Builder()
                .post(requestBody)
                .url(url)
                .header("Content-Encoding", "gzip")
                .build();

        return buildClient()
                .newCall(request1)
                .execute()
                .body()
                .string();

    }

    public static JSONObject postGzipJsonObject(String url, JSONAware request) throws IOException {
        return parseObject(postGzipJson(url, request));
    }
}
