/*
 * Sends one image as a multipart form POST to the given URL with OkHttp and returns the response
 * body as text.
 */
package android.taxi.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoUploader {

    public static String uploadPhoto(String url, byte[] byteArray) throws IOException {
        // The bytes become a single form part named file0 with the filename car.jpg.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file0", "car.jpg", RequestBody.create(MediaType.parse("binary"), byteArray))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();

        // execute() blocks until the response arrives, so callers must stay off the Android main
        // thread.
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
}
