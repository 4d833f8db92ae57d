package io.summa.coligo.grid.base;

/**
 * Join params that carry only the API version of the channel. Subclasses add their own fields.
 */
public class EmptyJoinParams {
    /* Keys */
    public static final String VERSION = "version";

    private final String version;

    /**
     * @param version The API version sent under the "version" key, e.g. "1.0".
     */
    public EmptyJoinParams(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
