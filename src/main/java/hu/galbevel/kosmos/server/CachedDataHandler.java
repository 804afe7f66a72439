package hu.galbevel.kosmos.server;

/**
 * Gives the caching service what's needed to reload certain data.
 */
public interface CachedDataHandler {

    /**
     * Validates freshness of data
     */
    public boolean isDataUptodate(Object key);

    /**
     * Reloads data from remote source.
     */
    public Object reloadData(Object key);

}
