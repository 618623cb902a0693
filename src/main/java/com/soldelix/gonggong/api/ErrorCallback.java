/*
 * Receives a failed step's number, a response code and the returned content.
 */
package com.soldelix.gonggong.api;

public interface ErrorCallback {
    void onFailure(int step, int responseCode, String content);
}
