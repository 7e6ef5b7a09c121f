/*
 * Sends the upgrade package file named by system property upgrade.ppm to a probe in 64 KB chunks,
 * one chunk per request. Each probe has its own PPMProvider in probeHandlers, and the open
 * FileInputStream carries the read position between requests. The first chunk request opens the
 * file and each later one continues from where the last stopped. At end of file the stream is
 * closed, so the next request starts again from byte 0. process and close are synchronized, so
 * concurrent requests for one probe read separate chunks.
 */
package com.calvodex.itom.upgrade.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMProvider {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static final int CHUNK_SIZE = 64 * 1024;

    //PPM download handler of each probe, keyed by probe ID
    public static final Map<Long, PPMProvider> probeHandlers = new ConcurrentHashMap<>();

    private final String remoteHost;
    private final String probeName;
    private final long probeID;
    /**
     * Null before the first chunk request, and again after end of file or close.
     */
    private FileInputStream ppmStream;

    public PPMProvider(String remoteHost, String probeName, long probeID) {
        this.remoteHost = remoteHost;
        this.probeName = probeName;
        this.probeID = probeID;
    }

    //Answers a chunk request (300) with the next chunk of the PPM (400); null for any other request
    public synchronized byte[] process(PPMObject ppmObject) throws IOException {
        if (ppmObject.getId() != 300) {
            LOGGER.log(Level.WARNING, "Unknown PPM request id :: {0} from probe :: [ {1} ] :: probeID :: [ {2} ]", new Object[]{ppmObject.getId(), probeName, probeID});
            return null;
        }
        // The property is read on every request. If it is unset, new File(null) throws
        // NullPointerException.
        File ppmFile = new File(System.getProperty("upgrade.ppm"));
        if (ppmStream == null) {
            LOGGER.log(Level.INFO, "Sending PPM :: {0} to probe :: [ {1} ] :: host :: [ {2} ]", new Object[]{ppmFile, probeName, remoteHost});
            ppmStream = new FileInputStream(ppmFile);
        }
        byte[] chunk = new byte[CHUNK_SIZE];
        int length = ppmStream.read(chunk);
        // At end of file read returns -1 and the stream is closed, but an empty chunk is still
        // sent to tell the probe the file is complete.
        if (length < 0) {
            close();
        }
        PPMObject sendPPMObject = new PPMObject();
        sendPPMObject.setId(400);
        sendPPMObject.setFileName(ppmFile.getName());
        // Trims the buffer to the bytes read. For a 150000-byte file the chunks are normally
        // 65536, 65536, 18928 and then 0 bytes.
        sendPPMObject.setData(Arrays.copyOf(chunk, Math.max(length, 0)));
        return PPMObject.serializeObject(sendPPMObject);
    }

    public synchronized void close() throws IOException {
        if (ppmStream != null) {
            ppmStream.close();
            ppmStream = null;
        }
    }
}
