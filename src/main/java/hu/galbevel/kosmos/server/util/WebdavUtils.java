/*
 * Writes the names of a WebDAV collection's direct children to the debug log.
 */
package hu.galbevel.kosmos.server.util;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.WebdavResource;

/**
 * Helpers for WebDAV resources.
 */
public class WebdavUtils {

    private final static Log log = LogFactory.getLog(WebdavUtils.class);

    /**
     * Logs the names of the resource's children at debug level.
     */
    public static void dumpResourceChildren(WebdavResource resource) throws IOException {
        // When debug logging is off, this check skips the listing and all string formatting.
        if (log.isDebugEnabled()) {
            Enumeration children = resource.getChildResources().getResources();
            while (children.hasMoreElements()) {
                log.debug(String.format("Child of \"%s\": \"%s\"", resource.getPath(), ((WebdavResource) children.nextElement()).getName()));
            }
        }
    }

}
