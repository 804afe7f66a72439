/*
 * Implements CcService by scraping a build server's status page and caching the result per page
 * URL through AbstractKosmosService. The inner handler always reports data as stale, so once the
 * ten-minute window passes every request reloads. A reload follows the link to the XML log tab,
 * pulls the log text out of a pre element, parses it and extracts build and test figures with
 * XQuery. It then renders a pie chart, sends it to the data store, and returns a list holding one
 * CcProject, or an empty list if any step throws.
 */
package hu.galbevel.kosmos.server.cc;

import hu.galbevel.kosmos.model.CcProject;
import hu.galbevel.kosmos.model.CcTest;
import hu.galbevel.kosmos.protocol.CcService;
import hu.galbevel.kosmos.server.AbstractKosmosService;
import hu.galbevel.kosmos.server.CachedDataHandler;
import hu.galbevel.kosmos.server.util.ChartUtils;
import hu.galbevel.kosmos.server.util.ColorCodedKey;
import hu.galbevel.kosmos.server.util.ScrapingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.saxon.om.NodeInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CcServiceImpl extends AbstractKosmosService implements CcService {

    private final static Log log = LogFactory.getLog(CcServiceImpl.class);

    /**
     * One handler instance serves all calls. It holds no state of its own and uses the outer
     * service's store and resources.
     */
    private CcDataHandler handler = new CcDataHandler();

    public List<CcProject> getProjects(String dir) {

        log.debug("Service invoked: returning projects");
        // The directory string is the cache key, and on reload it is used as the status page URL.
        return (List) getFromCache(dir, handler);
    }

    private class CcDataHandler implements CachedDataHandler {

        public boolean isDataUptodate(Object key) {
            // Always false, so getFromCache reloads whenever the timeout has passed instead of
            // only renewing the timestamp.
            return false;
        }

        public Object reloadData(Object dir) {

            final String url = dir.toString();
            final List<CcProject> projects = new ArrayList<CcProject>();

            // The store session spans the whole scrape because the chart upload happens partway
            // through it.
            beginStoreSession();
            try {
                //
                // Part 0. Download State Page DOM
                //
                Document dom = ScrapingUtils.downloadHtmlDom(new URL(url));

                //
                // Part 1. Get Logs Page URL
                //
                Node aNode = ScrapingUtils.findDomNodeByAttribute(dom.getElementsByTagName("a"), "href", "tab=xmlLogFile");
                // The href found on the status page is appended to the page's base URL. A missing
                // link leaves aNode null, and the resulting exception ends the scrape through the
                // catch block.
                String xmlLogPageUrl = ScrapingUtils.getBaseUrl(url) + aNode.getAttributes().getNamedItem("href").getNodeValue();
                log.debug(String.format("Going to XML log page at \"%s\"", xmlLogPageUrl));

                //
                // Part 2. Get Logs Page DOM and XML Log
                //
                Document xmlLogPageDom = ScrapingUtils.downloadHtmlDom(new URL(xmlLogPageUrl));
                Node preNode = ScrapingUtils.findDomNodeByAttribute(xmlLogPageDom.getElementsByTagName("pre"), "class", "modifications-data");
                // The log is the text value of the pre element's first child, and it is parsed
                // below as XML.
                String xmlLog = preNode.getFirstChild().getNodeValue();
                log.debug(String.format("XML log of length %d found", xmlLog.length()));
                
                //
                // Part 3. Get XML Log DOM and extract values
                //
                Document xmlLogDom = ScrapingUtils.parseStringDom(xmlLog);
                String name = ScrapingUtils.runXQueryString(xmlLogDom, "<dummy> { data(//property[@name='projectname']/@value) } </dummy>");
                String buildLabel = ScrapingUtils.runXQueryString(xmlLogDom, "<dummy> { data(//property[@name='label']/@value) } </dummy>");
                // 1 when the build element has no error attribute, -1 otherwise.
                int status = ScrapingUtils.runXQueryString(xmlLogDom, "<dummy> { data(//build/@error) } </dummy>").length() == 0 ? 1 : -1;
                Date timestamp = CcConstants.CC_BUILD_DATEFORMAT.parse(ScrapingUtils.runXQueryString(xmlLogDom, "<dummy> { data(//property[@name='cctimestamp']/@value) } </dummy>"));
                int modifications = ScrapingUtils.runXQueryInt(xmlLogDom, "<dummy> { data(count(//modification)) } </dummy>");
                String buildTime = ScrapingUtils.runXQueryString(xmlLogDom, "<dummy> { data(//build/@time) } </dummy>");
                int tests = ScrapingUtils.runXQueryInt(xmlLogDom, "<dummy> { data(count(//testcase)) } </dummy>");
                int errors = ScrapingUtils.runXQueryInt(xmlLogDom, "<dummy> { data(count(//testcase/error)) } </dummy>");
                int failures = ScrapingUtils.runXQueryInt(xmlLogDom, "<dummy> { data(count(//testcase/failure)) } </dummy>");

                //
                // Part 4. Get test cases
                //
                List<CcTest> testCases = new ArrayList<CcTest>();
                // Each testcase becomes one string of four fields joined by '|': class name, test
                // name, failure count and error count.
                final String query =
                        "for $d in //testcase " +
                        "return <dummy>" +
                            "{ data($d/@classname) }|" +
                            "{ data($d/@name) }|" +
                            "{ count($d/failure) }|" +
                            "{ count($d/error) }" +
                            "</dummy>";
                List result = ScrapingUtils.runXQuery(xmlLogDom, query);
                for (Iterator it = result.iterator(); it.hasNext();) {
                    String value = ScrapingUtils.eliminateEmptyValues(((NodeInfo) it.next()).getStringValue());
                    log.debug(String.format("Scraped testcase: \"%s\"", value));
                    // Example: "FooTest|testBar|0|2" gives failure token "0" and error token "2",
                    // so the result is -2. "FooTest|testBar|1|0" gives -1 without reading the
                    // error token.
                    StringTokenizer tokenizer = new StringTokenizer(value, "|");
                    String className = tokenizer.nextToken();
                    String testCaseName = tokenizer.nextToken();
                    // 1: success, -1: failure, -2: error
                    int testResult = 1;
                    if (!tokenizer.nextToken().equals("0")) {
                        testResult = -1;
                    } else if (!tokenizer.nextToken().equals("0")) {
                        testResult = -2;
                    }
                    testCases.add(new CcTest(testResult, className, testCaseName));
                }

                //
                // Part 5. Collect values of test overview pie chart
                //
                List<Map.Entry<ColorCodedKey, Integer>> testsPerCategory = new ArrayList<Map.Entry<ColorCodedKey, Integer>>();
                // Example: 10 tests with 2 errors and 1 failure leave 7 successes. Categories with
                // a count of zero are skipped, so the chart has no empty slices.
                int success = tests-errors-failures;
                if (success > 0) {
                    // The entry set of a singleton map supplies a single Map.Entry pairing the
                    // labelled colour key with its count.
                    testsPerCategory.addAll(Collections.singletonMap(new ColorCodedKey(getResourceString("hu.galbevel.kosmos.server.cc.cc_monitoring", "ccproject.testsSucceded"), CcConstants.SUCCESS_COLOR), success).entrySet());
                }
                if (failures > 0) {
                    testsPerCategory.addAll(Collections.singletonMap(new ColorCodedKey(getResourceString("hu.galbevel.kosmos.server.cc.cc_monitoring", "ccproject.failures"), CcConstants.FAILURE_COLOR), failures).entrySet());
                }
                if (errors > 0) {
                    testsPerCategory.addAll(Collections.singletonMap(new ColorCodedKey(getResourceString("hu.galbevel.kosmos.server.cc.cc_monitoring", "ccproject.errors"), CcConstants.ERROR_COLOR), errors).entrySet());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ChartUtils.writeChartAsPng(ChartUtils.generateColorCodedPieChart(ChartUtils.collectionToPieDataset(testsPerCategory)), out);
                // Naming the chart after the page URL keeps the charts of different projects
                // apart, and the address the store returns goes into the project.
                String testsPerCategoryChartUrl = storeFile(url + "_tests_per_category.png", new ByteArrayInputStream(out.toByteArray()));

                //
                // Part 6. Finally collect project
                //
                CcProject project = new CcProject(
                        name,
                        url,
                        buildLabel,
                        status,
                        timestamp,
                        modifications,
                        buildTime,
                        tests,
                        errors,
                        failures,
                        trimList(testCases),
                        testsPerCategoryChartUrl
                );
                log.debug(String.format("Adding %s...", project));
                projects.add(project);

            } catch (Exception ex) {
                // Any failure, from a malformed URL to a null node or an unparsable date, is
                // logged here and leaves projects empty.
                log.error("Unable to scrape", ex);
            }

            // This runs after the catch block, so the session ends whether or not scraping threw
            // an Exception.
            endStoreSession();
            
            return projects;
        }

    }
}
