/*
 * Records a probe's plugin build number in APM_PLUGIN_BUILD_DETAILS through the shared
 * UpgradeManagerUtil connection, keeping one row per probe name and server mode.
 */
package com.calvodex.itom.upgrade.handlers;

import java.sql.SQLException;

public class AppManagerUpgradeUtil {
    private static final AppManagerUpgradeUtil INSTANCE = new AppManagerUpgradeUtil();

    public static AppManagerUpgradeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * MERGE with KEY replaces the row for the same probe name and server mode instead of adding
     * one. The plugin build number is bound as a string, not parsed like BUILD_NUMBER.
     */
    public void updateBuildDetailsInDB(String probeName, String serverMode, String pluginBuildNumber) throws SQLException {
        UpgradeManagerUtil.getInstance().update("MERGE INTO APM_PLUGIN_BUILD_DETAILS (PROBE_NAME, SERVER_MODE, PLUGIN_BUILD_NUMBER) KEY (PROBE_NAME, SERVER_MODE) VALUES (?, ?, ?)",
                probeName, serverMode, pluginBuildNumber);
    }
}
