/*
 * Runs each job of CcService against the local CruiseControl and WebDAV test servers. It covers
 * fields read from the stored build logs, the pie chart saved over WebDAV and replaced on redraw,
 * caching and the cache timestamp, a page without a log link, and a service with no store
 * configured. The last test serves the webapp through embedded Tomcat and calls it through the
 * remote proxy. JUnit 3 creates a new instance for every test method, so each test gets a service
 * from a fresh Spring context.
 */
package hu.galbevel.kosmos.server.cc;

import hu.galbevel.kosmos.example.CcServiceClient;
import hu.galbevel.kosmos.model.CcProject;
import hu.galbevel.kosmos.model.CcTest;
import hu.galbevel.kosmos.protocol.CcService;
import hu.galbevel.kosmos.server.AbstractKosmosServiceTest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;

/**
 * One test for each job of the service, run against the stand-ins.
 */
public class CcServiceJobsTest extends AbstractKosmosServiceTest {

    /**
     * Built once per test method, so each test starts with a service that has not been called yet.
     */
    private CcService service = createService();

    public void testProjectStatus() throws Exception {
        CcProject passed = service.getProjects(getCcUrl("connectfour")).get(0);
        assertEquals("build.5", passed.getBuildLabel());
        assertEquals(1, passed.getStatus());
        assertEquals(2, passed.getModifications());

        CcProject failed = service.getProjects(getCcUrl("mathlib")).get(0);
        assertEquals("mathlib", failed.getName());
        assertEquals("build.12", failed.getBuildLabel());
        assertEquals(-1, failed.getStatus());
        assertEquals(CcConstants.CC_BUILD_DATEFORMAT.parse("20261202083000"), failed.getTimestamp());
        assertEquals(1, failed.getModifications());
        assertEquals("45 second(s)", failed.getBuildTime());
        assertEquals(4, failed.getTests());
        assertEquals(1, failed.getErrors());
        assertEquals(1, failed.getFailures());
        assertEquals(2, failed.getTestsSucceded());
        // 4 tests minus 1 error and 1 failure leave 2 succeeded, and 2 of 4 gives 0.5.
        assertEquals(0.5, failed.getSuccessRate());
        // Expected results in log order, using the CcTest codes: 1 success, -1 failure, -2 error.
        int[] results = { 1, -1, -2, 1 };
        for (int i = 0; i < results.length; i++) {
            assertEquals(results[i], failed.getTestCases().get(i).getResult());
        }
        CcTest noClassName = failed.getTestCases().get(3);
        assertEquals("testParse", noClassName.getTestCaseName());
        // Only a non-empty class name is required for this case, not a particular value.
        assertTrue(noClassName.getClassName().length() > 0);
    }

    public void testChartStoredOnWebdav() throws Exception {
        String chartUrl = service.getProjects(getCcUrl("mathlib")).get(0).getTestsPerCategoryChartUrl();
        BufferedImage chart = ImageIO.read(new URL(chartUrl));
        // Each of the three section colours must match at least one pixel exactly, so a shaded or
        // blended slice would not count.
        for (Color color : new Color[] { CcConstants.SUCCESS_COLOR, CcConstants.FAILURE_COLOR, CcConstants.ERROR_COLOR }) {
            assertTrue("No section of " + color, hasColor(chart, color));
        }

        // A second context draws the chart again. The test expects a different URL, yet only one
        // matching file afterwards, so storing the new chart must leave no earlier copy under that
        // name suffix.
        String secondUrl = createService().getProjects(getCcUrl("mathlib")).get(0).getTestsPerCategoryChartUrl();
        assertFalse(secondUrl.equals(chartUrl));
        assertNotNull(ImageIO.read(new URL(secondUrl)));
        // Reads the WebDAV server's folder on disk directly instead of going over HTTP.
        File[] copies = new File(getWebdavDir(), "kosmos-cache").listFiles((dir, name) -> name.endsWith("mathlib_tests_per_category.png"));
        assertEquals(1, copies.length);
    }

    public void testCacheAndTimestamp() throws Exception {
        try {
            service.getTimestamp();
            fail("Timestamp before any call");
        } catch (IllegalStateException ex) {
        }
        List<CcProject> first = service.getProjects(getCcUrl("connectfour"));
        long timestamp = service.getTimestamp().getTime();
        // assertSame demands the very same list, so a repeated URL must be served from the cache,
        // and the unchanged timestamp confirms that no refresh happened.
        assertSame(first, service.getProjects(getCcUrl("connectfour")));
        assertEquals(timestamp, service.getTimestamp().getTime());
    }

    public void testPageWithoutLogLink() throws Exception {
        // The xmlLogFile tab page holds no link to that tab, so the service must return an empty
        // list for it. The plain page still yields one project afterwards.
        assertEquals(0, service.getProjects(getCcUrl("connectfour") + "?tab=xmlLogFile").size());
        assertEquals(1, service.getProjects(getCcUrl("connectfour")).size());
    }

    public void testStoreNotConfigured() throws Exception {
        // An empty webdavUrl means no chart store: the project still comes back, with an empty
        // chart URL.
        List<CcProject> projects = createService("").getProjects(getCcUrl("connectfour"));
        assertEquals("connectfour", projects.get(0).getName());
        assertEquals("", projects.get(0).getTestsPerCategoryChartUrl());
    }

    public void testServiceStart() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("kosmos").toString());
        tomcat.setPort(0);
        // Creates the connector; with port 0 the system picks a free port, read later through
        // getLocalPort.
        tomcat.getConnector();
        // Leaves out Tomcat's default servlets, so only the webapp's own web.xml applies.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        ApplicationParameter webdavUrl = new ApplicationParameter();
        webdavUrl.setName("webdavUrl");
        webdavUrl.setValue(getWebdavUrl());
        // With override false, the webapp's own context parameter cannot replace this value, so
        // charts go to the test WebDAV server.
        webdavUrl.setOverride(false);
        context.addApplicationParameter(webdavUrl);
        tomcat.start();
        try {
            CcService remote = CcServiceClient.createService(
                    String.format("http://localhost:%d/remoting/CcService", tomcat.getConnector().getLocalPort()));
            CcProject project = remote.getProjects(getCcUrl("connectfour")).get(0);
            assertEquals("build.5", project.getBuildLabel());
            assertNotNull(ImageIO.read(new URL(project.getTestsPerCategoryChartUrl())));
            assertNotNull(remote.getTimestamp());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    /**
     * Scans column by column and stops at the first pixel whose packed ARGB equals the colour's.
     * Color.getRGB carries full alpha, so only opaque pixels of that colour match.
     */
    private static boolean hasColor(BufferedImage image, Color color) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

}
