// Stand-in for the Facebook SDK's GraphResponse (not served here; a plain sign-in stand-in): the answer to a
// Graph request, its object or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : object) + "}";
    }
}
