// Stand-in for the central server's framework class ProbeAuthenticationHandler.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeAuthenticationHandler {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static final ProbeAuthenticationHandler INSTANCE = new ProbeAuthenticationHandler();

    public static ProbeAuthenticationHandler getInstance() {
        return INSTANCE;
    }

    //True only when the probe keys file, read at each call, holds <probeID>=<authKey>
    public boolean validateAuthKey(long probeID, String authKey) {
        Properties probeKeys = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("probe.keys", "conf/probekeys.properties"))) {
            probeKeys.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading the probe keys :: ", e);
            return false;
        }
        return authKey.equals(probeKeys.getProperty(String.valueOf(probeID)));
    }
}
