/*
 * Options object placed in a request body through its setter.
 */
package com.solredex.phone.model.ws;

public class WSOptions {
    public WSOptions(boolean isAutoInvite) {

    }
}
