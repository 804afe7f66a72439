/*
 * Stand-in for a CruiseControl build server's build-results pages; not the real server.
 * Over a logs folder laid out as logs/<project>/log<yyyyMMddHHmmss>[Lbuild.N].xml it serves
 * /buildresults/<project> (a page linking the xmlLogFile tab) and that tab, holding the
 * project's newest log HTML-escaped inside <pre class="modifications-data">.
 */
package hu.galbevel.kosmos.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CruiseControlStub {

    private final File logsDir;
    private final HttpServer server;

    public CruiseControlStub(File logsDir, int port) throws IOException {
        this.logsDir = logsDir;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/buildresults/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String project = exchange.getRequestURI().getPath().substring("/buildresults/".length());
        File log = newestLog(project);
        if (log == null) {
            send(exchange, 404, "<html><body>No such project</body></html>");
        } else if ("tab=xmlLogFile".equals(exchange.getRequestURI().getQuery())) {
            String xml = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, "<html><body><pre class=\"modifications-data\">"
                    + StringEscapeUtils.escapeHtml(xml) + "</pre></body></html>");
        } else {
            send(exchange, 200, "<html><body><h1>" + project + "</h1><a href=\"/buildresults/" + project
                    + "?tab=xmlLogFile\">XML Log File</a></body></html>");
        }
    }

    private File newestLog(String project) {
        File[] logs = project.contains("/") || project.isEmpty() ? null
                : new File(logsDir, project).listFiles((dir, name) -> name.matches("log\\d{14}(L.*)?\\.xml"));
        if (logs == null || logs.length == 0) {
            return null;
        }
        Arrays.sort(logs);
        return logs[logs.length - 1];
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
