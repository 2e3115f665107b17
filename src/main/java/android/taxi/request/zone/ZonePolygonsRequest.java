/*
 * Unsigned request for zone polygons; the password field carries AppConfig.hashConcat of callId
 * and password, not the raw password argument.
 */
package android.taxi.request.zone;

import android.taxi.AppConfig;
import android.taxi.network.BaseRequest;
import app.json.JsonObjects;

public class ZonePolygonsRequest extends BaseRequest {

    public ZonePolygonsRequest(String callId, String password, String cityId) {
        super("get_zone_polygons3", false);
        payload = JsonObjects.of(
            "callId", callId,
            "password", AppConfig.hashConcat(callId, password),
            "cityId", cityId
        );
    }
}
