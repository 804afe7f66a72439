/*
 * Stand-in for the WebDAV server that holds the chart cache: Tomcat's own WebdavServlet
 * (readonly=false; listings=true, which PROPFIND needs) at /webdav over a folder of its own.
 * A filter drops the trailing slash that Tomcat writes in the hrefs of collections in
 * PROPFIND answers, which the Slide client otherwise reads as a child with an empty name.
 */
package hu.galbevel.kosmos.stubs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class WebdavStub {

    private final Tomcat tomcat = new Tomcat();

    public WebdavStub(File dir, int port) throws IOException {
        dir.mkdirs();
        tomcat.setBaseDir(Files.createTempDirectory("webdav-stub").toString());
        tomcat.setPort(port);
        tomcat.setHostname("localhost");
        tomcat.getConnector();
        Context context = tomcat.addContext("/webdav", dir.getAbsolutePath());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "webdav");
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("hrefs");
        filterDef.setFilter(new HrefFilter());
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("hrefs");
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);
    }

    public void start() throws LifecycleException {
        tomcat.start();
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    private static class HrefFilter implements Filter {

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            if (!"PROPFIND".equals(((HttpServletRequest) request).getMethod())) {
                chain.doFilter(request, response);
                return;
            }
            final StringWriter body = new StringWriter();
            chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
                public PrintWriter getWriter() {
                    return new PrintWriter(body);
                }
            });
            response.getWriter().write(body.toString().replaceAll("/</D:href>", "</D:href>"));
        }

    }

}
