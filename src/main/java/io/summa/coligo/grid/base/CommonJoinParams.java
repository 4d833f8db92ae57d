package io.summa.coligo.grid.base;

/**
 * Since most API calls behave very similar when joining / leaving channels
 * it makes sense to have a common API on them to avoid forking code in all
 * possible places.
 *
 * This implementation contains the default fields but can be subclassed for additional typing.
 */
public class CommonJoinParams extends EmptyJoinParams {
    /* Keys */
    public static final String PERSIST_CACHE                 =  "persist_cache";
    public static final String REFRESH =  "refresh";

    /**
     * Both flags default to true, so a caller only switches off what it does not want.
     */
    private boolean refresh = true;
    private boolean persistCache = true;

    /**
     * The identifier is passed to EmptyJoinParams unchanged.
     */
    public CommonJoinParams(String identifier) {
        super(identifier);
    }

    /**
     * getRefresh and isRefresh return the same field, so either can be used.
     */
    public boolean getRefresh() {
        return refresh;
    }

    /**
     * This field controls whether or not existing data should be fetched on joining.
     *
     * @param refresh Whether data should be refreshed after a join.
     *                True by default.
     */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    /**
     * Reports whether the received data should be persisted in cache. True unless changed through
     * setPersistCache.
     */
    public boolean getPersistCache() {
        return persistCache;
    }

    /**
     * Whether the received dataset should be persisted in cache. True by default.
     *
     * @param persistCache Set this parameter to true if the received data should be persisted.
     */
    public void setPersistCache(boolean persistCache) {
        this.persistCache = persistCache;
    }
}
