/*
 * Stand-in for fastjson's JSON class (the maker's JSON library, so not used here): the one call the
 * project makes, handed on to org.json, which Android holds.
 */
package com.alibaba.fastjson;

import java.util.Map;

public class JSON {
    /** A map as JSON text. */
    public static String toJSONString(Object object) {
        return new org.json.JSONObject((Map) object).toString();
    }
}
