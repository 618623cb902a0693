/*
 * Hands a response handler to a refresh action, with a flag saying whether something expired.
 */
package com.soldelix.gonggong.api;

public interface RefreshCallback {
    void onRefresh(ResponseHandler handler, boolean expired);
}
