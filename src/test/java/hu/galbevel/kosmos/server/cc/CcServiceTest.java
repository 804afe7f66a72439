/*
 * Exercises CcService.getProjects against an invalid path and two sample build logs, checking that
 * the scraped project and its test cases hold consistent values.
 */
package hu.galbevel.kosmos.server.cc;

import hu.galbevel.kosmos.model.CcProject;
import hu.galbevel.kosmos.model.CcTest;
import hu.galbevel.kosmos.protocol.CcService;
import hu.galbevel.kosmos.server.AbstractKosmosServiceTest;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CcServiceTest extends AbstractKosmosServiceTest {

    private CcService service = createService();

    public void testMostRecentFinder() {
    }

    public void testInvalidPath() {
        // "nosuchpath" is not a URL, so the scrape fails inside reloadData and an empty list comes
        // back.
        assertEquals(0, service.getProjects("nosuchpath").size());
    }

    public void testStandardLogs() {
        testLog(getCcUrl("connectfour"));
        testLog(getCcUrl("mathlib"));
    }

    protected void testLog(String dir) {

        List<CcProject> projects = service.getProjects(dir);
        // A successful scrape adds exactly one project to the list.
        assertEquals(1, projects.size());
        CcProject project = projects.get(0);

        assertTrue(project.getName().length() > 0);
        assertTrue(project.getBuildLabel().length() > 0);
        assertTrue(project.getStatus()==1||project.getStatus()==-1);
        assertTrue(project.getTimestamp().getTime() > 0);
        assertTrue(project.getModifications() >= 0);
        assertTrue(project.getBuildTime().length() > 0);
        assertTrue(project.getTests() >= 0);
        assertTrue(project.getTestsSucceded() >= 0);
        assertTrue(project.getFailures() >= 0);
        assertTrue(project.getErrors() >= 0);
        assertEquals(project.getTests(), project.getTestsSucceded() + project.getFailures() + project.getErrors());
        // This equality holds only for logs with at most 64 test cases, since the service trims
        // the list to that size.
        assertEquals(project.getTests(), project.getTestCases().size());

        assertFalse(StringUtils.isBlank(project.getTestsPerCategoryChartUrl()));
        assertTrue(project.getSuccessRate() >= 0 && project.getSuccessRate() <= 1);
        assertTrue(project.getLastBuildAge() >= 0);

        for (CcTest testCase : project.getTestCases()) {
            // These are the three codes the service assigns: 1 success, -1 failure, -2 error.
            assertTrue(testCase.getResult()==1||testCase.getResult()==-1||testCase.getResult()==-2);
            assertFalse(StringUtils.isBlank(testCase.getClassName()));
            assertFalse(StringUtils.isBlank(testCase.getTestCaseName()));
        }

    }

}
