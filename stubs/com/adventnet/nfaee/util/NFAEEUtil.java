// Stand-in for the central server's framework class NFAEEUtil.
package com.adventnet.nfaee.util;

public class NFAEEUtil {
    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return INSTANCE;
    }

    //Whether this server is a reporting server, from system property reporting.server
    public boolean isReportingServer() {
        return Boolean.getBoolean("reporting.server");
    }
}
