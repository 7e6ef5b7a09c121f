// Stand-in for the central server's framework class NmsUtil.
package com.adventnet.nms.util;

public class NmsUtil {
    //The server's role, from system property server.role; 1 is the central server
    public static int getServerRole() {
        return Integer.getInteger("server.role", 1);
    }
}
