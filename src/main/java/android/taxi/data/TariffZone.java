/*
 * A read-only view of one tariff zone inside a root JSON that holds "zones" and "groups" arrays.
 * The constructor finds the zone by name, and each getter parses the JSON again on every call. A
 * zone can report its group and the cross-zone cost to another zone.
 */
package android.taxi.data;

import android.taxi.util.Utils;
import android.util.Log;

import app.json.JsonPath;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TariffZone {
	private final String tag = getClass().getSimpleName();
	private final JSONObject root;
	private final JSONObject zone;

	public TariffZone(JSONObject root, String zoneName) {
		this.root = root;
		zone = findZoneByName(zoneName);
	}

	private JSONObject findGroup(Integer groupId) {
		if (groupId == null) return null;
		JSONArray groups = (JSONArray) root.get("groups");
		// Every element of "groups" is cast to a JSON object, so any other element throws a cast
		// error.
		for (JSONObject group : (Iterable<JSONObject>) groups) {
			if (groupId.equals(JsonPath.getInteger(group, "id"))) return group;
		}
		Log.i(tag, String.format("id: %d, groups: %s", groupId, groups));
		// A null group id yields null, but an id missing from "groups" throws.
		throw new IllegalArgumentException("group not found");
	}

	private JSONObject findZoneByName(String zoneName) {
		// A null or unknown name leaves zone as null.
		if (zoneName == null) return null;
		JSONArray zones = (JSONArray) root.get("zones");
		for (JSONObject zone : (Iterable<JSONObject>) zones) {
			if (zoneName.equals(zone.get("name"))) return zone;
		}
		return null;
	}

	private JSONObject findCrossZone(TariffZone otherZone) {
		// A null other zone fails at once; a missing cross entry returns null.
		if (otherZone == null) throw new NullPointerException("otherZone is null");
		JSONArray czones = (JSONArray) zone.get("czones");
		for (JSONObject czone : (Iterable<JSONObject>) czones) {
			if (Utils.equalsSafe(JsonPath.getInteger(czone, "id"), otherZone.getId())) return czone;
		}
		return null;
	}

	public ZoneGroup getGroup() {
		JSONObject groupObj = findGroup(JsonPath.getInteger(zone, "group"));
		if (groupObj == null) return null;
		return new ZoneGroup(groupObj, root);
	}

	public Float getCostTo(TariffZone otherZone) {
		Float cost = JsonPath.getFloat(findCrossZone(otherZone), "cost");
		// A cost that cannot be read falls back to 0, so a missing cost looks the same as a free
		// crossing.
		return (cost != null ? cost : 0);
	}

	public Integer getId() {
		return JsonPath.getInteger(zone, "id");
	}

	public String getName() {
		return JsonPath.getString(zone, "name");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof TariffZone)) return false;
		TariffZone zobj = (TariffZone) obj;
		// Zones are equal when their ids are equal, whatever the rest of their JSON holds.
		return Utils.equalsSafe(getId(), zobj.getId());
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(zone);
	}
}
