/*
 * Callback that receives each text frame delivered by WebSocketManager.
 */
package com.solredex.phone.rest;

public interface WebSocketMessageListener {
    void onMessage(String message);
}
