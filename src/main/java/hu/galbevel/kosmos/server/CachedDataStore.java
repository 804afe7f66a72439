package hu.galbevel.kosmos.server;

import java.io.InputStream;

/**
 * Service that stores pre-fetched or generated data for caching.
 */
public interface CachedDataStore {

    /**
     * Initializes the data store.
     */
    public void begin();

    /**
     * Finishes the data store session.
     */
    public void end();

    /**
     * Stores the given file in the data store.
     */
    public String storeFile(String fileName, InputStream in) throws Exception;

}
