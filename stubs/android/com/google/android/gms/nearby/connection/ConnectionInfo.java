// Stand-in for Nearby Connections' ConnectionInfo (play-services-nearby is not served): what a
// connection request says about the other side. Only the getters NearField calls.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;
    private final String authenticationDigits;

    public ConnectionInfo(String endpointName, String authenticationDigits) {
        this.endpointName = endpointName;
        this.authenticationDigits = authenticationDigits;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationDigits() {
        return authenticationDigits;
    }
}
