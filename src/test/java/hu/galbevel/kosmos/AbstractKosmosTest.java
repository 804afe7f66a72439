package hu.galbevel.kosmos;

import hu.galbevel.kosmos.protocol.CcService;
import hu.galbevel.kosmos.stubs.CruiseControlStub;
import hu.galbevel.kosmos.stubs.WebdavStub;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Base of the tests: starts the stand-ins once and builds the program's own Spring context.
 */
public abstract class AbstractKosmosTest extends TestCase {

    private static CruiseControlStub cruiseControl;
    private static WebdavStub webdav;
    private static File webdavDir;

    private static synchronized void startStandIns() {
        if (cruiseControl == null) {
            try {
                cruiseControl = new CruiseControlStub(new File("src/test/resources/cc-log"), 0);
                cruiseControl.start();
                webdavDir = Files.createTempDirectory("webdav").toFile();
                webdav = new WebdavStub(webdavDir, 0);
                webdav.start();
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to start the stand-ins", ex);
            }
        }
    }

    /**
     * Returns the build-results page URL of a project of the CruiseControl stand-in.
     */
    protected static String getCcUrl(String project) {
        startStandIns();
        return String.format("http://localhost:%d/buildresults/%s", cruiseControl.getPort(), project);
    }

    protected static String getWebdavUrl() {
        startStandIns();
        return String.format("http://localhost:%d/webdav", webdav.getPort());
    }

    protected static File getWebdavDir() {
        startStandIns();
        return webdavDir;
    }

    /**
     * Returns the service bean of a fresh context from src/main/webapp/WEB-INF, storing on the WebDAV stand-in.
     */
    protected static CcService createService() {
        return createService(getWebdavUrl());
    }

    /**
     * Returns the service bean of a fresh context from src/main/webapp/WEB-INF.
     */
    protected static CcService createService(String webdavUrl) {
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("webdavUrl", webdavUrl);
        servletContext.addInitParameter("webdavUser", "kosmos");
        servletContext.addInitParameter("webdavPassword", "secret");
        servletContext.addInitParameter("clientUrl", "");
        servletContext.addInitParameter("locale", "");
        XmlWebApplicationContext ctx = new XmlWebApplicationContext();
        ctx.setServletContext(servletContext);
        ctx.refresh();
        return (CcService) ctx.getBean("ccService");
    }

}
