/*
 * Wraps a device's description JSON and reads its fields by key. A missing key reads as an empty
 * string, or as zero for the rules version, and never throws. toJSON returns the wrapped object
 * itself, so any change made through it also shows in later reads from this wrapper.
 */
package com.soldelor.wemo.cache.data;

import org.json.JSONObject;

/**
 * A device as its UPnP description tells it: udn, friendlyName, modelName, macAddress,
 * serialNumber, firmwareVersion, rulesDBVersion, ... and its description's location.
 */
public class DeviceInformation {

    private final JSONObject json;

    public DeviceInformation(JSONObject json) {
        this.json = json;
    }

    public String get(String key) {
        return json.optString(key);
    }

    public String getUDN() {
        return json.optString("udn");
    }

    public String getMAC() {
        return json.optString("macAddress");
    }

    public int getRulesDBVersion() {
        return json.optInt("rulesDBVersion");
    }

    public JSONObject toJSON() {
        return json;
    }
}
