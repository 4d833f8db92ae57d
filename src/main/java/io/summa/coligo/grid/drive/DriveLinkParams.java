package io.summa.coligo.grid.drive;

/**
 * The file id sent with a drive link or file request, e.g. {"id":"abc"}.
 */
public class DriveLinkParams {

    private final String id;

    public DriveLinkParams(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
