/*
 * Passes a response handler to code that will deliver a result through it.
 */
package com.soldelix.gonggong.api;

public interface ResultCallback {
    void onResult(ResponseHandler handler);
}
