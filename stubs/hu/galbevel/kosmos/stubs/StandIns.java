/*
 * Starts the stand-ins of the hosts that the service talks to: the CruiseControl
 * build-results server and the WebDAV server (see CruiseControlStub and WebdavStub).
 * Arguments: [ccPort [webdavPort [logsDir [webdavDir]]]].
 */
package hu.galbevel.kosmos.stubs;

import java.io.File;

public class StandIns {

    public static void main(String[] args) throws Exception {
        int ccPort = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        int webdavPort = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
        File logsDir = new File(args.length > 2 ? args[2] : "src/test/resources/cc-log");
        File webdavDir = new File(args.length > 3 ? args[3] : "target/webdav");
        new CruiseControlStub(logsDir, ccPort).start();
        new WebdavStub(webdavDir, webdavPort).start();
        System.out.println(String.format("CruiseControl stand-in at http://localhost:%d/buildresults/<project> over %s", ccPort, logsDir));
        System.out.println(String.format("WebDAV stand-in at http://localhost:%d/webdav over %s", webdavPort, webdavDir));
        Thread.currentThread().join();
    }

}
