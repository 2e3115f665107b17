/*
 * A view over one zone group's JSON: its id, a centre flag, and equality by id. The root JSON is
 * stored but not read by any code here.
 */
package android.taxi.data;

import android.taxi.util.Utils;

import app.json.JsonPath;

import org.json.simple.JSONObject;

public class ZoneGroup {
	private final JSONObject data;
	private final JSONObject root;

	public ZoneGroup(JSONObject data, JSONObject root) {
		this.data = data;
		this.root = root;
	}

	public Integer getId() {
		return JsonPath.getInteger(data, "id");
	}

	public boolean isCenter() {
		// The flag is true only for a Boolean true; a missing or non-Boolean value reads as false.
		return Boolean.TRUE.equals(JsonPath.getBoolean(data, "center"));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof ZoneGroup)) return false;
		ZoneGroup zg = (ZoneGroup) obj;
		return Utils.equalsSafe(getId(), zg.getId());
	}

	@Override
	public String toString() {
		// Prints only the id, as a JSON object such as {"id":3}.
		return Utils.jsonObject("id", getId()).toJSONString();
	}
}
