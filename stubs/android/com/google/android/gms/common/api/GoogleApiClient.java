// Stand-in for Google Play services' GoogleApiClient (not served here): a client that is connected between
// connect() and disconnect(); the sign-in stand-ins act on it.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
