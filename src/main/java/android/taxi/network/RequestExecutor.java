/*
 * Posts a request's payload to the URL AppConfig builds from its name; signed requests use the
 * gzip variant, others plain JSON, and the reply comes back as a JSONObject.
 */
package android.taxi.network;

import android.taxi.AppConfig;
import app.directions.JsonHttp;

import java.io.IOException;

import org.json.simple.JSONObject;

public class RequestExecutor {
    public JSONObject execute(Request request) throws IOException {
        String url = AppConfig.buildUrl(request.getName());

        if (request.isSigned()) {
            return JsonHttp.postGzipJsonObject(url, request.getPayload());
        } else {
            return JsonHttp.postJsonObject(url, request.getPayload());
        }
    }
}
