/*
 * Uploads a stream as a file into a "kosmos-cache" collection under a configured WebDAV URL and
 * returns the address clients use to fetch it. Each upload creates the collection if it is absent,
 * deletes earlier files stored under the same name, and then PUTs a new copy whose name carries a
 * millisecond prefix. The URL, credentials and client URL are set through setters. begin and end
 * do nothing, so no session state is kept here.
 */
package hu.galbevel.kosmos.server;

import hu.galbevel.kosmos.server.util.WebdavUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.WebdavResource;

public class WebdavCachedDataStore implements CachedDataStore {

    private final static Log log = LogFactory.getLog(WebdavCachedDataStore.class);

    private String webdavUrl;
    private String webdavUser;
    private String webdavPassword;
    /**
     * When blank on the first upload, this is filled with the base URI and kept for later uploads.
     */
    private String clientUrl;

    /**
     * Sets WebDAV URL where you can host the cache directory.
     */
    public void setWebdavUrl(String webdavUrl) {
        this.webdavUrl = webdavUrl;
    }

    /**
     * Sets WebDAV username.
     */
    public void setWebdavUser(String webdavUser) {
        this.webdavUser = webdavUser;
    }

    /**
     * Sets WebDAV password.
     */
    public void setWebdavPassword(String webdavPassword) {
        this.webdavPassword = webdavPassword;
    }

    /**
     * Sets client URL where you access your cache directory from (if necessary).
     */
    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public void begin() {
    }

    public void end() {
    }

    public String storeFile(String fileName, InputStream in) throws URIException, IOException {

        log.debug(String.format("Connecting to \"%s\" as \"%s\"...", webdavUrl, webdavUser));
        if (StringUtils.isBlank(webdavUrl)) {
            throw new IllegalStateException("'webdavUrl' was not specified as servlet-context init-params");
        }
        // The check is case-sensitive, and any other prefix is treated as plain HTTP.
        boolean isHttps = webdavUrl.startsWith("https://");
        HttpURL baseUrl = isHttps ? new HttpsURL(webdavUrl) : new HttpURL(webdavUrl);
        // User and password are attached to the URL itself, and the password is set only when
        // non-blank.
        if (!StringUtils.isBlank(webdavUser)) {
            baseUrl.setUserinfo(webdavUser, null);
        }
        if (!StringUtils.isBlank(webdavPassword)) {
            baseUrl.setPassword(webdavPassword);
        }
        if (StringUtils.isBlank(clientUrl)) {
            clientUrl = baseUrl.getURI();
        }
        WebdavResource root = new WebdavResource(baseUrl);
        String cacheDirName = "kosmos-cache";
        // Server-side path of the collection, ending with a slash so the file name can be
        // appended.
        String cacheDirPath = root.getPath() + "/" + cacheDirName + "/";
        String cachedFilename = getCachedFileName(fileName);
        String cachedFilePath = cacheDirPath + cachedFilename;
        // The address returned to clients is built from clientUrl rather than the WebDAV URL, and
        // it URL-encodes the already encoded file name again.
        String cachedFileUrl = clientUrl + "/" + cacheDirName + "/" + URLEncoder.encode(cachedFilename, "utf-8");

        log.info("cacheDirPath: " + cacheDirPath);
        log.info("cachedFilePath: " + cachedFilePath);
        log.info("cachedFileUrl: " + cachedFileUrl);

        // Get or create cache directory
        WebdavUtils.dumpResourceChildren(root);
        // A null child means the collection does not exist yet. After MKCOL the listing is read
        // again, and a collection that is still missing aborts the upload.
        WebdavResource cacheDir = root.getChildResources().getResource(cacheDirName);
        if (cacheDir == null) {
            log.info(String.format("Creating WebDAV collection \"%s\"...", cacheDirPath));
            root.mkcolMethod(cacheDirPath);
            WebdavUtils.dumpResourceChildren(root);
            cacheDir = root.getChildResources().getResource(cacheDirName);
            if (cacheDir == null) {
                throw new IllegalStateException("Couldn't find WebDAV cache directory");
            }
        }

        // Delete previous cached files
        String cachedWildcard = getCachedWildcard(fileName);
        Enumeration oldCachedFiles = cacheDir.getChildResources().getResources();
        while (oldCachedFiles.hasMoreElements()) {
            WebdavResource oldCachedFile = (WebdavResource) oldCachedFiles.nextElement();
            // Matches earlier uploads of the same file: for "report.png" the suffix is
            // "_report.png", so "123_report.png" is deleted. Subcollections are skipped.
            if (!oldCachedFile.isCollection() && oldCachedFile.getName().endsWith(cachedWildcard)) {
                log.debug(String.format("Deleting outdated WebDAV resource \"%s\"...", oldCachedFile.getName()));
                root.deleteMethod(oldCachedFile.getPath());
            }
        }

        // Put out fresh cached file
        log.debug(String.format("Putting WebDAV resource \"%s\"...", cachedFilename));
        // putMethod returns false on failure, which is turned into an IOException carrying the
        // server's status message.
        if (!root.putMethod(cachedFilePath, in)) {
            throw new IOException(String.format("Unable to put WebDAV resource \"%s\": %s", cachedFilePath, root.getStatusMessage()));
        }

        cacheDir.close();
        root.close();

        return cachedFileUrl;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper section

    private static String getCachedWildcard(String filename) throws UnsupportedEncodingException {
        return encodeFilename("", filename);
    }

    /**
     * Prefixes the current time in milliseconds, so "report.png" becomes "<millis>_report.png" and
     * each upload gets a distinct name.
     */
    private static String getCachedFileName(String filename) throws UnsupportedEncodingException {
        return encodeFilename(Long.toString(new Date().getTime()), filename);
    }

    /**
     * URL-encoding turns characters such as slashes and colons into percent escapes, so a URL
     * passed as the file name stays a single path segment.
     */
    private static String encodeFilename(String prefix, String filename) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.format("%s_%s", prefix, filename), "utf-8");
    }

}
