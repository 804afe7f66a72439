/*
 * Fetches HTML pages into DOM trees, parses XML held in strings, and reads values from either with
 * XQuery, plus two string helpers. HTML goes through NekoHTML in downloadHtmlDom. Every query
 * method passes through evaluate, which uses one shared Saxon processor and compiles the query
 * again on each call.
 */
package hu.galbevel.kosmos.server.util;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Helpers to download HTML pages and to query the XML found in them.
 */
public class ScrapingUtils {

    private final static Log log = LogFactory.getLog(ScrapingUtils.class);

    private final static String EMPTY_VALUE = "-";

    /**
     * Shared by all queries; false asks Saxon for no licensed-edition features.
     */
    private final static Processor processor = new Processor(false);

    /**
     * Downloads an HTML page as a DOM whose element names stand as in the page.
     */
    public static Document downloadHtmlDom(URL url) throws Exception {
        log.debug(String.format("Downloading \"%s\"...", url));
        DOMParser parser = new DOMParser();
        // Keeps element names in the case the page uses instead of NekoHTML's default upper case,
        // so queries must match the page's own casing.
        parser.setProperty("http://cyberneko.org/html/properties/names/elems", "match");
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", "org.apache.xerces.dom.DocumentImpl");
        InputStream in = url.openStream();
        try {
            parser.parse(new InputSource(in));
        } finally {
            // Closed in finally so a failed parse still releases the connection stream.
            in.close();
        }
        Document dom = parser.getDocument();
        // Merges adjacent text nodes and drops empty ones, so a text value reads as one node.
        dom.getDocumentElement().normalize();
        return dom;
    }

    /**
     * Returns the first node whose attribute contains the given value, or null.
     */
    public static Node findDomNodeByAttribute(NodeList nodes, String attribute, String value) {
        // Returns the first match only. contains is a substring test, so a value such as tab=xml
        // matches an href ending in ?tab=xmlLogFile.
        for (int i = 0; i < nodes.getLength(); i++) {
            // Each node must be an element: for other node types getAttributes returns null and
            // this line throws NullPointerException.
            Node attr = nodes.item(i).getAttributes().getNamedItem(attribute);
            if (attr != null && attr.getNodeValue().contains(value)) {
                return nodes.item(i);
            }
        }
        return null;
    }

    /**
     * Returns the scheme, host and port of the URL.
     */
    public static String getBaseUrl(String url) throws Exception {
        URL u = new URL(url);
        // Path and query are dropped, while getAuthority keeps the port and any user info.
        return u.getProtocol() + "://" + u.getAuthority();
    }

    public static Document parseStringDom(String xml) throws Exception {
        // The factory's default leaves namespace awareness off; a malformed string throws
        // SAXException.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Runs the XQuery over the DOM and returns its items as NodeInfo.
     */
    public static List runXQuery(Document dom, String query) throws Exception {
        // Raw list of whatever getUnderlyingValue gives per item; an empty result gives an empty
        // list.
        List result = new ArrayList();
        for (XdmItem item : evaluate(dom, query)) {
            result.add(item.getUnderlyingValue());
        }
        return result;
    }

    public static String runXQueryString(Document dom, String query) throws Exception {
        // The whole result is read as one string and trimmed, so surrounding line breaks in a
        // node's text disappear.
        return StringUtils.trim(evaluate(dom, query).getUnderlyingValue().getStringValue());
    }

    public static int runXQueryInt(Document dom, String query) throws Exception {
        // Throws NumberFormatException when the trimmed text is not a plain integer, such as 4.0.
        return Integer.parseInt(runXQueryString(dom, query));
    }

    /**
     * Fills the empty values of a "|"-separated value with a placeholder.
     */
    public static String eliminateEmptyValues(String value) {
        // splitPreserveAllTokens keeps empty fields, so a||b| gives [a, , b, ] and becomes
        // a|-|b|-. Whitespace-only fields are replaced too. An empty string gives an empty array
        // and stays empty, and a null value throws at the loop.
        String[] values = StringUtils.splitPreserveAllTokens(value, '|');
        for (int i = 0; i < values.length; i++) {
            if (StringUtils.isBlank(values[i])) {
                values[i] = EMPTY_VALUE;
            }
        }
        return StringUtils.join(values, '|');
    }

    private static XdmValue evaluate(Document dom, String query) throws Exception {
        // Compiled on every call, so repeated queries pay the compile cost each time.
        XQueryEvaluator evaluator = processor.newXQueryCompiler().compile(query).load();
        // wrap gives Saxon a view over the existing DOM, and making it the context item lets paths
        // in the query start at the document.
        evaluator.setContextItem(processor.newDocumentBuilder().wrap(dom));
        return evaluator.evaluate();
    }

}
