/*
 * Stand-in for fastjson's JSONObject (the maker's JSON library, so not used here): the calls the
 * project makes, handed on to org.json, which Android holds.
 */
package com.alibaba.fastjson;

import org.json.JSONException;

public class JSONObject {
    private final org.json.JSONObject json;

    private JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public static JSONObject parseObject(String text) {
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + text, e);
        }
    }

    /** The value of key as text, or null when there is none. */
    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
