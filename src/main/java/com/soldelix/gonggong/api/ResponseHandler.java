/*
 * Receives a parsed JSON object on success, or the step, code and content on failure.
 */
package com.soldelix.gonggong.api;

import org.json.JSONObject;

public interface ResponseHandler {
    void onSuccess(JSONObject object);
    void onFailure(int step, int responseCode, String content);
}
