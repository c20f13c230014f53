// Stand-in for the Larix streaming SDK's ConnectionConfig (commercial SDK, not served).
package com.wmspanel.libstream;

public class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode;
    public Streamer.AUTH auth;
    public String username;
    public String password;
}
