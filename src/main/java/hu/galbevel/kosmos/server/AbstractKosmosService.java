/*
 * Base for services that serve scraped data through one in-memory cache, a lazily loaded resource
 * bundle and a pluggable CachedDataStore. Subclasses call getFromCache with a key and a
 * CachedDataHandler. The handler is asked to reload only when the key is missing, or when the
 * shared timestamp is older than the timeout and the handler reports stale data. Store work is
 * meant to sit between beginStoreSession and endStoreSession, with storeFile calls in between.
 */
package hu.galbevel.kosmos.server;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

public abstract class AbstractKosmosService implements ApplicationContextAware {

    private final static Log log = LogFactory.getLog(AbstractKosmosService.class);

    private final static int MAX_RECORDS = 64;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private final static int CACHE_TIMEOUT = 10 * 60 * 1000;

    private WebApplicationContext ctx;
    private Map<Object, Object> cache = new HashMap<Object, Object>();
    /**
     * One timestamp for the whole cache, not one per key, so any reload restarts the timeout
     * window for every key.
     */
    private Date timestamp;
    private ResourceBundle resources = null;

    private CachedDataStore store;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast requires a web application context, because getResourceString reads the servlet
        // context from it.
        this.ctx = (WebApplicationContext) applicationContext;
    }

    public void setStore(CachedDataStore store) {
        this.store = store;
    }

    /**
     * Returns the time of the last cache refresh.
     */
    public synchronized Date getTimestamp() {
        log.debug("Service invoked: returning timestamp...");
        if (timestamp == null) {
            throw new IllegalStateException("Timestamp was not initialized yet. Call the service method before!");
        }
        return timestamp;
    }

    private void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Synchronized so that the map read, the reload and the timestamp update happen as one step.
     * Example: a key loaded at minute 0 is served from the map at minute 5. At minute 11 the
     * timestamp is reset and, since the handler reports stale data, reloadData runs. A null reload
     * is not stored, so the older entry stays in the map while null is returned.
     */
    protected synchronized Object getFromCache(final Object key, final CachedDataHandler handler) {

        Date now = new Date();
        Object value = cache.get(key);
        if (timestamp != null && value != null && now.getTime()-timestamp.getTime()<CACHE_TIMEOUT) {
            log.debug(String.format("Returning \"%s\" from cache [%d items]...", key, cache.size()));
        } else {
            // The timestamp is set before reloading, so even a reload that yields nothing starts a
            // new window.
            setTimestamp(now);
            if (value == null || !handler.isDataUptodate(key)) {
                log.debug(String.format("Reloading \"%s\"...", key));
                value = handler.reloadData(key);
                if (value != null) {
                    cache.put(key, value);
                }
            } else {
                log.debug(String.format("Renewing up-to-date \"%s\"...", key));
            }
        }
        return value;
    }

    protected String getResourceString(String baseName, String key) {
        if (resources == null) {
            String locale = ctx.getServletContext().getInitParameter("locale");
            log.info(String.format("Loading resources \"%s\" for locale \"%s\"...", baseName, locale));
            // A blank locale parameter falls back to the JVM default locale.
            resources = StringUtils.isBlank(locale)
                    ? ResourceBundle.getBundle(baseName)
                    : ResourceBundle.getBundle(baseName, new Locale(locale));
        }
        return resources.getString(key);
    }

    protected void beginStoreSession() {
        log.debug(String.format("Beginning store session...."));
        store.begin();
    }
    protected void endStoreSession() {
        log.debug(String.format("Ending store session..."));
        store.end();
    }
    protected String storeFile(String fileName, InputStream in) {
        try {
            log.debug(String.format("Storing \"%s\"...", fileName));
            return store.storeFile(fileName, in);
        } catch (Exception ex) {
            log.error("Unable to store cached file", ex);
            return "";
        }
    }

    /**
     * Trims lists that exceed the maximum item count constrained by the service.
     */
    protected List trimList(List data) {
        // Example: 100 items give a view of the first 64, backed by the original list.
        if (data.size() > MAX_RECORDS) {
            return data.subList(0, MAX_RECORDS);
        } else {
            return data;
        }
    }

}
