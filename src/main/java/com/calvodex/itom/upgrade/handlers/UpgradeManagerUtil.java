/*
 * Holds the single JDBC connection to the upgrade database and runs the upgrade handlers' upserts
 * and queries on it. getConnection opens the connection lazily from system property
 * upgrade.db.url, which defaults to a file database in the working folder. prepare binds
 * positional values on that connection for update and queryInt. Both are synchronized on the one
 * instance, so statements from different threads run one at a time. Each write is a MERGE keyed on
 * probe name and server mode, on probe ID or on server mode, so a repeated report replaces its row
 * rather than adding one.
 */
package com.calvodex.itom.upgrade.handlers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static final UpgradeManagerUtil INSTANCE = new UpgradeManagerUtil();
    private static final int MAX_UPGRADE_RETRY = 3;

    /**
     * Shared by every caller, and replaced when it is found closed.
     */
    private Connection connection;

    public static UpgradeManagerUtil getInstance() {
        return INSTANCE;
    }

    //Opens the upgrade database at system property upgrade.db.url, applying the schema on the first connection
    synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(System.getProperty("upgrade.db.url", "jdbc:h2:./upgrademanager"));
            try (Statement stmt = connection.createStatement()) {
                // Runs on every new connection, including a reopen after a close, so the script is
                // executed again against a database that already has its tables.
                stmt.execute("RUNSCRIPT FROM 'classpath:/upgrade-schema.sql'");
            }
        }
        return connection;
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, so values[0] binds the first ?. setObject chooses the
            // SQL type from the Java type of each value.
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    synchronized void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = prepare(sql, values)) {
            ps.executeUpdate();
        }
    }

    private synchronized int queryInt(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
            // Both an empty result and a SQL NULL give 0, because getInt returns 0 for NULL. MAX
            // or MIN over an empty table yields one NULL row, which is how getProbeBuild reports
            // 0.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public void updateUMDetails(String probeName, String serverMode, int status, String description, String remarks) throws SQLException {
        update("MERGE INTO UM_DETAILS (PROBE_NAME, SERVER_MODE, STATUS, DESCRIPTION, REMARKS, UPDATED_TIME) KEY (PROBE_NAME, SERVER_MODE) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                probeName, serverMode, status, description, remarks);
    }

    public void updateBuildDetailsInDB(String probeName, String serverMode, String buildNumber, String buildVersion) throws SQLException {
        // Integer.parseInt throws NumberFormatException on a null or non-numeric build number, so
        // nothing is written in that case.
        update("MERGE INTO PROBE_BUILD_DETAILS (PROBE_NAME, SERVER_MODE, BUILD_NUMBER, BUILD_VERSION) KEY (PROBE_NAME, SERVER_MODE) VALUES (?, ?, ?, ?)",
                probeName, serverMode, Integer.parseInt(buildNumber), buildVersion);
    }

    //Highest build number of the probes when latest, else the lowest; 0 when none is recorded
    public int getProbeBuild(boolean latest) throws SQLException {
        return queryInt(latest ? "SELECT MAX(BUILD_NUMBER) FROM PROBE_BUILD_DETAILS" : "SELECT MIN(BUILD_NUMBER) FROM PROBE_BUILD_DETAILS");
    }

    //Maps the status codes of old UI probes to the current ones
    public int getBackwardCompatibleStatusCode(int status) {
        // For example, 310 becomes 200 and 320 becomes 500, while any other code, such as 100, is
        // returned unchanged.
        if (status == 310) {
            return 200;
        }
        return status == 320 ? 500 : status;
    }

    public void updateLastServingProbesDetails(Properties statusProp) throws SQLException {
        // SERVERMODE defaults to PRIMARY. A missing LAST_SERVING_PROBE_COUNT makes parseInt throw
        // NumberFormatException before any write.
        update("MERGE INTO LAST_SERVING_PROBES (SERVER_MODE, PROBE_COUNT) KEY (SERVER_MODE) VALUES (?, ?)",
                statusProp.getProperty("SERVERMODE", "PRIMARY"), Integer.parseInt(statusProp.getProperty("LAST_SERVING_PROBE_COUNT")));
    }

    //Grants a retry of a failed upgrade while the probe has had fewer than MAX_UPGRADE_RETRY of them
    public synchronized boolean checkForProbeUpgradeRetry(long probeID) throws SQLException {
        // A probe with no row reads 0. With MAX_UPGRADE_RETRY at 3, calls store counts 1, 2 and 3
        // and return true, and every call after that returns false. This code never resets the
        // count.
        int retryCount = queryInt("SELECT RETRY_COUNT FROM PROBE_UPGRADE_RETRY WHERE PROBE_ID = ?", probeID);
        if (retryCount >= MAX_UPGRADE_RETRY) {
            LOGGER.log(Level.INFO, "Upgrade retry limit reached for probeID :: [ {0} ]", probeID);
            return false;
        }
        // The read and this write happen inside one synchronized method, so two concurrent calls
        // cannot both act on the same count.
        update("MERGE INTO PROBE_UPGRADE_RETRY (PROBE_ID, RETRY_COUNT) KEY (PROBE_ID) VALUES (?, ?)", probeID, retryCount + 1);
        return true;
    }
}
