/*
 * Integration tests that start the webapp in src/main/webapp on an embedded Jetty server at a free
 * port and post requests to UpgradeManagerServlet over HTTP. start sets system properties before
 * the server starts, so the servlet's helpers find the probe keys file, the support folder and an
 * in-memory H2 database when they first read them. The post helpers add the probe identity headers
 * and serialize the bodies. answer reads the length-prefixed replies, and query reads back the
 * rows the servlet wrote. All tests share one server and one database, so rows written by one test
 * stay visible to the others.
 */
package com.calvodex.itom.upgrade.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calvodex.itom.upgrade.handlers.PPMObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpgradeManagerServletTest {
    private static Server server;
    private static String url;
    private static File work;

    @BeforeClass
    public static void start() throws Exception {
        work = Files.createTempDirectory("upgrade").toFile();
        File probeKeys = new File(work, "probekeys.properties");
        // Registers probe ID 1 with key key1, the identity that post(requestType, ...) sends by
        // default.
        Files.write(probeKeys.toPath(), "1=key1\n".getBytes("UTF-8"));
        System.setProperty("probe.keys", probeKeys.getPath());
        System.setProperty("support.dir", new File(work, "support").getPath());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
        // query still sees the servlet's rows after closing its own connection.
        System.setProperty("upgrade.db.url", "jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1");
        // Port 0 lets the system pick a free port, which is read back from the connector to build
        // url.
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the webapp load classes such as PPMObject from the test
        // classpath, so the objects the test serializes match the ones the servlet reads.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/UpgradeManagerServlet";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection post(byte[] body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // headers alternates names and values, so it must have even length, or headers[i + 1]
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            // setRequestProperty replaces an earlier value of the same name, so headers passed
            // later override defaults such as Content-Type or authKey.
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    private static HttpURLConnection post(String requestType, byte[] body, String... headers) throws Exception {
        // The probe name is sent percent-encoded, and the tests look up its rows as probe one.
        String[] probe = {"probeName", "probe%20one", "probeID", "1", "authKey", "key1", "requestType", requestType};
        // The caller's headers go after the defaults so a repeated name overrides them.
        return post(body, Stream.concat(Stream.of(probe), Stream.of(headers)).toArray(String[]::new));
    }

    /**
     * The request body holds only an id; the file name and data stay null.
     */
    private static byte[] ppm(int id) throws Exception {
        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(id);
        return PPMObject.serializeObject(ppmObject);
    }

    private static PPMObject answer(HttpURLConnection connection) throws Exception {
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            // Each reply is a 4-byte big-endian length followed by that many bytes, and a length
            // of 0 is read as no answer (null).
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data.length == 0 ? null : PPMObject.deSerializeObject(new ByteArrayInputStream(data));
        }
    }

    private static void status(String... keysAndValues) throws Exception {
        Properties statusProp = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            statusProp.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(body)) {
            oos.writeObject(statusProp);
        }
        // A status report is sent as request type 2 with a serialized Properties body, and each
        // one must be answered with 200.
        assertEquals(200, post("2", body.toByteArray()).getResponseCode());
    }

    private static Object query(String sql, String... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("upgrade.db.url"));
             PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the first column of the first row, or null when no row matches.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static Object standbyStatus() throws Exception {
        return query("SELECT STATUS FROM UM_DETAILS WHERE PROBE_NAME = ? AND SERVER_MODE = ?", "probe one", "STANDBY");
    }

    @Test
    public void refusesUnauthorisedAccess() throws Exception {
        // A request with no headers, one without authKey and one with the wrong key must all get
        // 401.
        assertEquals(401, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertEquals(401, post(new byte[0], "probeName", "probe", "probeID", "1", "requestType", "9").getResponseCode());
        assertEquals(401, post("9", new byte[0], "authKey", "key2").getResponseCode());
        // Server role 2 is refused even with valid credentials until reporting.server is also
        // true. Both properties are cleared in finally, so later tests run with the default role.
        System.setProperty("server.role", "2");
        try {
            assertEquals(401, post("9", new byte[0]).getResponseCode());
            System.setProperty("reporting.server", "true");
            assertEquals(200, post("9", new byte[0]).getResponseCode());
        } finally {
            System.clearProperty("server.role");
            System.clearProperty("reporting.server");
        }
    }

    @Test
    public void savesUpgradeFailureLogInSupportFolder() throws Exception {
        byte[] log = "failure log".getBytes("UTF-8");
        // A zip body with a filename header must be stored unchanged as support/probe.zip.
        assertEquals(200, post("2", log, "Content-Type", "application/zip", "filename", "probe.zip").getResponseCode());
        assertArrayEquals(log, Files.readAllBytes(new File(work, "support/probe.zip").toPath()));
        // A file name that leads out of the support folder must be refused with 401, and no file
        // may be written.
        assertEquals(401, post("2", log, "Content-Type", "application/zip", "filename", "../x.zip").getResponseCode());
        assertFalse(new File(work, "x.zip").exists());
    }

    @Test
    public void downloadsPPMInChunks() throws Exception {
        // 150000 bytes take chunks of 65536, 65536 and 18928, followed by one empty chunk.
        byte[] pack = new byte[150000];
        // The seeded Random gives the same bytes on every run.
        new Random(1).nextBytes(pack);
        File ppmFile = new File(work, "upgrade.ppm");
        Files.write(ppmFile.toPath(), pack);
        System.setProperty("upgrade.ppm", ppmFile.getPath());
        // Request id 100 must be answered with id 200 before any chunk is asked for.
        assertEquals(200, answer(post("1", ppm(100))).getId());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        PPMObject chunk;
        do {
            chunk = answer(post("1", ppm(300)));
            assertEquals(400, chunk.getId());
            assertEquals("upgrade.ppm", chunk.getFileName());
            received.write(chunk.getData());
        } while (chunk.getData().length > 0 && received.size() <= pack.length);
        assertArrayEquals(pack, received.toByteArray());
        // Any other PPM id, here 999, must get an empty reply, which answer returns as null.
        assertNull(answer(post("1", ppm(999))));
    }

    @Test
    public void recordsStatusByOldUIRuleUntilEveryBuildIsNew() throws Exception {
        // The old UI code 320 must be stored as 500. The same report must also record build 128000
        // and plugin build 15 for the STANDBY row.
        status("STATUS", "320", "DESCRIPTION", "failed", "SERVERMODE", "STANDBY", "BUILD_NUMBER", "128000", "BUILD_VERSION", "12.8", "PLUGINBUILDNUMBER", "15");
        assertEquals(500, standbyStatus());
        assertEquals(128000, query("SELECT BUILD_NUMBER FROM PROBE_BUILD_DETAILS WHERE PROBE_NAME = ? AND SERVER_MODE = ?", "probe one", "STANDBY"));
        assertEquals("15", query("SELECT PLUGIN_BUILD_NUMBER FROM APM_PLUGIN_BUILD_DETAILS WHERE PROBE_NAME = ? AND SERVER_MODE = ?", "probe one", "STANDBY"));
        // This report gives no SERVERMODE, so it adds build 130000 outside the STANDBY row.
        status("STATUS", "200", "BUILD_NUMBER", "130000", "BUILD_VERSION", "13.0");
        status("STATUS", "100", "DESCRIPTION", "Checking restart requirements.", "SERVERMODE", "STANDBY");
        // While STANDBY is still on build 128000 and its status is 100, a 310 report must leave
        // the status at 100.
        status("STATUS", "310", "SERVERMODE", "STANDBY");
        assertEquals(100, standbyStatus());
        // The same 310 code sent together with build 128344 must be stored as 200.
        status("STATUS", "310", "SERVERMODE", "STANDBY", "BUILD_NUMBER", "128344", "BUILD_VERSION", "12.8.3");
        assertEquals(200, standbyStatus());
        // Once build 128344 is recorded, 310 must be stored unchanged.
        status("STATUS", "310", "SERVERMODE", "STANDBY");
        assertEquals(310, standbyStatus());
    }

    @Test
    public void recordsLastServingProbesWithoutStatus() throws Exception {
        // The report carries LAST_SERVING_PROBE_COUNT, so the count 4 must be stored for
        // SECONDARY, and no UM_DETAILS status may be written even though STATUS is given.
        status("LAST_SERVING_PROBE_COUNT", "4", "SERVERMODE", "SECONDARY", "STATUS", "200");
        assertEquals(4, query("SELECT PROBE_COUNT FROM LAST_SERVING_PROBES WHERE SERVER_MODE = ?", "SECONDARY"));
        assertNull(query("SELECT STATUS FROM UM_DETAILS WHERE SERVER_MODE = ?", "SECONDARY"));
    }

    @Test
    public void grantsThreeUpgradeRetries() throws Exception {
        // For probe 1, request type 3 with PPM id 1100 must be answered with 1200 three times and
        // then with an empty reply, matching MAX_UPGRADE_RETRY of 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(1200, answer(post("3", ppm(1100))).getId());
        }
        assertNull(answer(post("3", ppm(1100))));
    }
}
