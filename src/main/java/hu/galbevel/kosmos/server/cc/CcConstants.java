/*
 * Shares the pattern for parsing CruiseControl build timestamps and the colours of the success,
 * failure and error chart sections.
 */
package hu.galbevel.kosmos.server.cc;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants of the CruiseControl monitoring service.
 */
public class CcConstants {

    /**
     * Format of CruiseControl's cctimestamp property.
     */
    public final static DateFormat CC_BUILD_DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    public final static Color SUCCESS_COLOR = new Color(0x33, 0x99, 0x33);
    public final static Color FAILURE_COLOR = new Color(0xcc, 0x33, 0x33);
    public final static Color ERROR_COLOR = new Color(0xff, 0x99, 0x00);

}
