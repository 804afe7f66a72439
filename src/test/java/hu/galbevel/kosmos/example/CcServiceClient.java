/*
 * Command-line client that builds a Spring HTTP invoker proxy for CcService. For each URL given as
 * an argument it prints every field of each project returned, including the test cases, and
 * finally prints the service's cache timestamp. CcServiceJobsTest reuses createService to call the
 * webapp running in Tomcat.
 */
package hu.galbevel.kosmos.example;

import hu.galbevel.kosmos.model.CcProject;
import hu.galbevel.kosmos.model.CcTest;
import hu.galbevel.kosmos.protocol.CcService;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Example client: prints the projects at the build-results page URLs given as arguments.
 */
public class CcServiceClient {

    /**
     * Returns a proxy of the service exported at the given URL.
     */
    public static CcService createService(String serviceUrl) {
        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceUrl(serviceUrl);
        proxy.setServiceInterface(CcService.class);
        // Must follow both setters: it checks the URL and interface and creates the proxy, and
        // before that getObject returns null.
        proxy.afterPropertiesSet();
        return (CcService) proxy.getObject();
    }

    public static void main(String[] args) {
        // The serviceUrl system property replaces the default local endpoint.
        CcService service = createService(System.getProperty("serviceUrl", "http://localhost:8080/remoting/CcService"));

        for (String url : args) {
            // Each call is a remote round trip that returns deserialized copies of the projects.
            for (CcProject project : service.getProjects(url)) {
                System.out.println(String.format("Project:         %s (%s)", project.getName(), project.getUrl()));
                System.out.println(String.format("Build label:     %s", project.getBuildLabel()));
                System.out.println(String.format("Status:          %d", project.getStatus()));
                System.out.println(String.format("Timestamp:       %s", project.getTimestamp()));
                System.out.println(String.format("Modifications:   %d", project.getModifications()));
                System.out.println(String.format("Build time:      %s", project.getBuildTime()));
                System.out.println(String.format("Tests:           %d (succeeded %d, failures %d, errors %d)",
                        project.getTests(), project.getTestsSucceded(), project.getFailures(), project.getErrors()));
                System.out.println(String.format("Success rate:    %.2f", project.getSuccessRate()));
                // Evaluated on the client's deserialized copy, so it uses this machine's clock.
                System.out.println(String.format("Last build age:  %d ms", project.getLastBuildAge()));
                for (CcTest test : project.getTestCases()) {
                    System.out.println(String.format("  %2d %s.%s", test.getResult(), test.getClassName(), test.getTestCaseName()));
                }
                System.out.println(String.format("Chart:           %s", project.getTestsPerCategoryChartUrl()));
            }
        }
        // With no URL arguments no project is fetched first, and CcServiceJobsTest expects the
        // service to throw IllegalStateException in that case.
        System.out.println(String.format("Timestamp of the cache: %s", service.getTimestamp()));
    }

}
