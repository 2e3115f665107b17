/*
 * Builds a JSONObject from alternating keys and values, so of("id",7) gives {"id":7}. A trailing
 * key is ignored, and a repeated key keeps its last value.
 */
package app.json;

import org.json.simple.JSONObject;

public class JsonObjects {

    public static JSONObject of(Object... keyValues)
    {

        JSONObject result = new JSONObject();
        Object k = null;

        for (Object v:keyValues){
            if (k==null)
            {
                k=v;
                continue;
            }else {
                result.put(k,v);
            }
            k=null;
        }
        return result;
    }
}
