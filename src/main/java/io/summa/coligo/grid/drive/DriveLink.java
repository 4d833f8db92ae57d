package io.summa.coligo.grid.drive;

/**
 * Gson model of the "link" object of a file link reply. The parts are joined with no separator
 * (see {@link DriveLinkResponse#generateLink()}), so each part carries its own, e.g.
 * "https://", "files.host", ":443", "/upload/", "token".
 */
public class DriveLink {

    private String protocol;
    private String address;
    private String port;
    private String path;
    private String token;

    public String getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getToken() {
        return token;
    }
}
