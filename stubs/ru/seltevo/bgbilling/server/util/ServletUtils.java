// Stand-in for the billing server's servlet utility class (ServletUtils): the client address.
package ru.seltevo.bgbilling.server.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils
{
    /**
     * The first address of the header named by the setting web.ip.header (e.g. X-Forwarded-For),
     * else the remote address.
     */
    public static String getIpFromHeader( HttpServletRequest request, Setup setup )
    {
        String header = setup.get( "web.ip.header", null );
        String value = header != null ? request.getHeader( header ) : null;
        return value != null && value.trim().length() > 0 ? value.split( "," )[0].trim() : request.getRemoteAddr();
    }
}
