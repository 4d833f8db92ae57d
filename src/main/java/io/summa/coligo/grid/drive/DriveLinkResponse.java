/*
 * Holds a link id and its parts, and joins those parts into a URL string.
 */
package io.summa.coligo.grid.drive;

public class DriveLinkResponse {

    private String id;
    private DriveLink link;

    public DriveLink getLink() {
        return link;
    }

    public void setLink(DriveLink link) {
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String generateLink() {
        // Parts are joined with no separators added, so each part must carry its own punctuation;
        // a null link throws NullPointerException.
        return link.getProtocol() + link.getAddress() + link.getPort() + link.getPath() + link.getToken();
    }

    public String generateDownloadLink() {
        // Builds the same string as generateLink.
        return link.getProtocol() + link.getAddress() + link.getPort() + link.getPath() + link.getToken();
    }
}
