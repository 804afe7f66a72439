package hu.galbevel.kosmos.server.cc;

import hu.galbevel.kosmos.model.CcProject;
import hu.galbevel.kosmos.model.CcTest;
import hu.galbevel.kosmos.protocol.CcService;
import hu.galbevel.kosmos.server.AbstractKosmosServiceTest;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CcServiceTest extends AbstractKosmosServiceTest {

    private CcService service = new CcServiceImpl();

    public void testMostRecentFinder() {
    }

    public void testInvalidPath() {
        assertEquals(0, service.getProjects("nosuchpath").size());
    }

    public void testStandardLogs() {
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/ais");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/cargo-m2-trunk");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/commons-math");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/frifinans");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/gridportlets");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/gridsphere");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/gvlam");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/jboss-3.2");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/jboss-remoting");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/log4rss");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/mobicents-dailytckrun");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/mock-apis-trunk");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/openpacs");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/scarab-mysql");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/scarab-pgsql");
        testLog("/!Usr/devuser/Own/example-org/projects/kosmos/src-repo/testdata/cc-log/weta-dfs");
    }

    protected void testLog(String dir) {

        List<CcProject> projects = service.getProjects(dir);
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
        assertEquals(project.getTests(), project.getTestCases().size());

        assertFalse(StringUtils.isBlank(project.getTestsPerCategoryChartUrl()));
        assertTrue(project.getSuccessRate() >= 0 && project.getSuccessRate() <= 1);
        assertTrue(project.getLastBuildAge() >= 0);

        for (CcTest testCase : project.getTestCases()) {
            assertTrue(testCase.getResult()>=0);
            assertFalse(StringUtils.isBlank(testCase.getClassName()));
            assertFalse(StringUtils.isBlank(testCase.getTestCaseName()));
        }

    }

}
